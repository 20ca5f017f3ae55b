/*
 * Stand-in: the application server and its test framework can't be had here. This is a small
 * replacement with only the members the library calls: a handle to one server whose host, ports,
 * log folder and user are system properties, and whose wsadmin configuration is held in memory.
 */
package com.ibm.ws.topology.helper;

import com.ibm.ws.topology.exceptions.TopologyException;
import com.ibm.ws.topology.helper.impl.WASSecurityConfigurator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Topology {

    /**
     * AdminTask.<verb><Type>(<args>): the type is named in the plural by list commands and may end
     * in ByRef; args are '[-key value ... ]' or '-key value ...'.
     */
    private static final Pattern ADMIN_TASK = Pattern.compile(
        "AdminTask\\.(create|add|list|show|modify|set|delete|remove)(\\w+?)(ies|s)?(?:ByRef)?\\('?\\[?(.*?)\\]?'?\\)\\s*");

    /** The names that list and show give the id of these types; others are type + "Ref". */
    private static final Map<String, String> REF_NAMES = new HashMap<String, String>();
    static {
        REF_NAMES.put("AuditEmitter", "emitterRef");
        REF_NAMES.put("AuditNotification", "notificationRef");
        REF_NAMES.put("AuditNotificationMonitor", "monitorRef");
    }

    /** Objects by id, each id being "<Type>_<n>", or "<Type>" for a type that is never created. */
    private Map<String, Map<String, String>> config = new LinkedHashMap<String, Map<String, String>>();
    private Map<String, Map<String, String>> saved = new LinkedHashMap<String, Map<String, String>>();
    private int lastId;

    public Topology() {
        // A new server has one audit emitter and one audit event factory.
        saved.put("AuditEmitter_" + ++lastId, new LinkedHashMap<String, String>());
        saved.put("AuditEventFactory_" + ++lastId, new LinkedHashMap<String, String>());
        restart();
    }

    public String getHost() {
        return System.getProperty("topology.host", "localhost");
    }

    public int getDefaultWCPort() throws TopologyException {
        return port("topology.wcPort", 9080);
    }

    public int getDefaultWCSecurePort() throws TopologyException {
        return port("topology.wcSecurePort", 9443);
    }

    public int getWebServerPort() throws TopologyException {
        return port("topology.webServerPort", 80);
    }

    private static int port(String property, int defaultPort) throws TopologyException {
        String value = System.getProperty(property, String.valueOf(defaultPort));
        try {
            int port = Integer.parseInt(value.trim());
            if (port > 0 && port < 65536) {
                return port;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new TopologyException(property + " is not a port number: " + value);
    }

    public boolean iszos() {
        return Boolean.getBoolean("topology.zos");
    }

    public Logger getLogger() {
        return Logger.getLogger(Topology.class.getName());
    }

    public SecurityConfigurator getSecurityConfigurator() {
        return new WASSecurityConfigurator(this);
    }

    /**
     * @return a new temporary zip of every file in the server's log folder (topology.logRoot,
     *         default "logs"), each entry keeping its file's last-modified time
     */
    public File getServerLogs() throws IOException {
        Path root = Paths.get(System.getProperty("topology.logRoot", "logs"));
        File zip = File.createTempFile("serverLogs", ".zip");
        zip.deleteOnExit();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setLastModifiedTime(Files.getLastModifiedTime(file));
                out.putNextEntry(entry);
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return zip;
    }

    public String executeWsadminCommand(String command, boolean save) throws Exception {
        String result = executeWsadminCommand(command);
        if (save) {
            adminConfigSave();
        }
        return result;
    }

    /**
     * Runs a wsadmin command on the configuration held in memory and returns what wsadmin prints.
     */
    public String executeWsadminCommand(String command) throws Exception {
        if (command.trim().equals("AdminConfig.save()")) {
            adminConfigSave();
            return "";
        }
        if (command.trim().equals("AdminConfig.reset()")) {
            config = copy(saved);
            return "";
        }
        Matcher m = ADMIN_TASK.matcher(command);
        if (!m.matches()) {
            throw new Exception("Unsupported wsadmin command: " + command);
        }
        String verb = m.group(1);
        String type = m.group(2) + ("ies".equals(m.group(3)) ? "y" : "");
        Map<String, String> args = parseArgs(m.group(4));

        if (verb.equals("create") || verb.equals("add")) {
            String id = type + "_" + ++lastId;
            config.put(id, args);
            return "'" + id + "'";
        }
        if (verb.equals("modify") || verb.equals("set")) {
            String id = type;
            for (String value : args.values()) {
                if (config.containsKey(value) && typeOf(value).equals(type)) {
                    id = value;
                }
            }
            Map<String, String> attributes = config.get(id);
            if (attributes == null) {
                attributes = new LinkedHashMap<String, String>();
                config.put(id, attributes);
            }
            for (Map.Entry<String, String> arg : args.entrySet()) {
                // The argument that names the object is a reference to it, not an attribute.
                if (!arg.getValue().equals(id)) {
                    attributes.put(arg.getKey(), arg.getValue());
                }
            }
            return "";
        }

        // list, show, delete and remove act on the objects named by id, or else on those whose
        // attributes match every argument.
        List<String> byId = new ArrayList<String>();
        List<String> byAttributes = new ArrayList<String>();
        for (Map.Entry<String, Map<String, String>> object : config.entrySet()) {
            if (typeOf(object.getKey()).equals(type)) {
                if (args.containsValue(object.getKey())) {
                    byId.add(object.getKey());
                } else if (object.getValue().entrySet().containsAll(args.entrySet())) {
                    byAttributes.add(object.getKey());
                }
            }
        }
        List<String> ids = byId.isEmpty() ? byAttributes : byId;
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            if (verb.equals("delete") || verb.equals("remove")) {
                config.remove(id);
                continue;
            }
            String ref = REF_NAMES.containsKey(type) ? REF_NAMES.get(type)
                         : Character.toLowerCase(type.charAt(0)) + type.substring(1) + "Ref";
            out.append(out.length() == 0 ? "" : "\n").append("[ [").append(ref).append(' ').append(id).append(']');
            for (Map.Entry<String, String> attribute : config.get(id).entrySet()) {
                out.append(" [").append(attribute.getKey()).append(' ').append(attribute.getValue()).append(']');
            }
            out.append(" ]");
        }
        return out.toString();
    }

    /**
     * "-key value -flag -key2 'value2'" gives key=value, flag="", key2=value2.
     */
    private static Map<String, String> parseArgs(String text) {
        Map<String, String> args = new LinkedHashMap<String, String>();
        String key = null;
        for (String token : text.trim().split("\\s+")) {
            if (token.startsWith("-")) {
                key = token.substring(1);
                args.put(key, "");
            } else if (key != null) {
                args.put(key, token.replaceAll("^[\"']|[\"']$", ""));
                key = null;
            }
        }
        return args;
    }

    private static String typeOf(String id) {
        return id.replaceAll("_\\d+$", "");
    }

    private static Map<String, Map<String, String>> copy(Map<String, Map<String, String>> from) {
        Map<String, Map<String, String>> to = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> object : from.entrySet()) {
            to.put(object.getKey(), new LinkedHashMap<String, String>(object.getValue()));
        }
        return to;
    }

    /**
     * Keeps the configuration as it is now as the saved one.
     */
    public void adminConfigSave() {
        saved = copy(config);
    }

    /**
     * Brings the server back on its saved configuration.
     */
    public void restart() {
        config = copy(saved);
    }
}
