package com.ibm.componenttest.audit;

import com.ibm.ws.topology.helper.SecurityConfigurator;
import com.ibm.ws.topology.helper.Topology;
import com.ibm.ws.topology.helper.impl.WASSecurityConfigurator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

/**
 * Configures auditing on the topology's server through wsadmin and hands out the AuditLog that
 * reads the resulting records.
 */
public class AuditTestHelper {

    private final Topology topology;

    private String filterId;

    /**
     * The locally cached audit log, refreshed as necessary by calling getLog().refreshFromRemoteServer()
     */
    private final AuditLog auditLog;

    /**
     * Each captures the reference text between the keyword and the closing bracket.
     */
    private static final Pattern monitorPattern = Pattern.compile("\\[monitorRef ([^\\]]*)\\]");
    private static final Pattern notificationPattern = Pattern.compile("\\[notificationRef ([^\\]]*)\\]");

    /**
     * Constructor - specify the topology object that is used as the handle to the servers.
     * @param t
     */
    public AuditTestHelper(Topology t) {
        topology = t;
        auditLog = new AuditLog(topology);
    }



    /**
     * Enables auditing on the server based on the settings from the topology object that was supplied to this object's constructor.
     * @throws Exception
     */
    @Test
    public void enableAuditing() throws Exception {
        //configuring the security layer - enable security

        //On z/OS, global security is enabled through wsadmin and the server restarted
        if (topology.iszos()) {
            String cmd = "AdminTask.setGlobalSecurity('[-enabled true]')";
            topology.executeWsadminCommand(cmd, true);
            topology.restart();

        } else {
            //Enabling admin security for the test server
            SecurityConfigurator securityConfigurator = topology.getSecurityConfigurator();
            securityConfigurator.adminSecurity(true);
            securityConfigurator.apply();
        }

        // A filter covering every outcome and every listed security event type, so all of them are
        // recorded.
        String command = "AdminTask.createAuditFilter('[-name Everything -outcome ERROR,WARNING,INFO,SUCCESS -eventType SECURITY_SIGNING,SECURITY_RUNTIME_KEY,SECURITY_RUNTIME,SECURITY_RESOURCE_ACCESS,"
                         + "SECURITY_MGMT_RESOURCE,SECURITY_MGMT_REGISTRY,SECURITY_MGMT_PROVISIONING,SECURITY_MGMT_POLICY,SECURITY_MGMT_KEY,SECURITY_MGMT_CONFIG,SECURITY_MGMT_AUDIT,SECURITY_ENCRYPTION,"
                         + "SECURITY_AUTHZ,SECURITY_AUTHN_TERMINATE,SECURITY_AUTHN_MAPPING,SECURITY_AUTHN_DELEGATION,SECURITY_AUTHN_CREDS_MODIFY,SECURITY_AUTHN ]')";

        String filter = topology.executeWsadminCommand(command);
        // The returned filter id is quoted; the quotes are removed so it can be placed inside
        // later commands.
        filterId = filter.replaceAll("'", "");

        // Both helpers fail the test unless exactly one emitter and one factory exist.
        String emitterId = getEmitterRef();
        String factoryId = getFactoryRef();

        // The emitter writes to the server's $(LOG_ROOT), keeps up to 100 files of size 10 and
        // wraps when full.
        command = "AdminTask.modifyAuditEmitter('[-emitterRef " + emitterId + " -eventFormatterClass -auditFilters " + filterId + " -fileLocation $(LOG_ROOT) -maxFileSize 10 -maxLogs 100 -wrapBehavior WRAP ]')";

        topology.executeWsadminCommand(command);

        command = "AdminTask.modifyAuditEventFactory('[-eventFactoryRef " + factoryId + " -provider " + emitterId + " -auditFilters \"" + filterId
                  + "\" -customProperties ]')";
        topology.executeWsadminCommand(command);

        /*
         * set up a simple audit notification that logs to System.out, and a monitor that uses it
         */
        String wasid = WASSecurityConfigurator.getDefaultUser();

        String notifications = topology.executeWsadminCommand("AdminTask.listAuditNotifications() ");

        String notificationId;
        Matcher notificationMatcher = notificationPattern.matcher(notifications);

        // The first existing notification is reused; one that logs to System.out is created only
        // when none is listed.
        if (notificationMatcher.find()) {
            notificationId = notificationMatcher.group(1);
        } else {
            notificationId = topology
                            .executeWsadminCommand("AdminTask.createAuditNotification('[-notificationName simple_log -sendEmail false -emailList -logToSystemOut true ]') ").replaceAll("'", "");
        }
        String monitors = topology.executeWsadminCommand("AdminTask.listAuditNotificationMonitors() ");

        Matcher monitorMatcher = monitorPattern.matcher(monitors);

        // The first existing monitor is pointed at the notification and enabled; otherwise a new
        // one is created.
        if (monitorMatcher.find()) {
            String monitorId = monitorMatcher.group(1);
            topology.executeWsadminCommand("AdminTask.modifyAuditNotificationMonitor('[-monitorRef " + monitorId + " -notificationRef " + notificationId + " -enable true ]')");
        } else {
            topology.executeWsadminCommand("AdminTask.createAuditNotificationMonitor('[-monitorName AuditMonitor -notificationRef " + notificationId + " -enable true ]')");
        }

        // The default user becomes the auditor.
        command = "AdminTask.modifyAuditPolicy('[-auditEnabled true -auditPolicy WARN -auditorId " + wasid + " -verbose true ]') ";

        topology.executeWsadminCommand(command);
        // Saving comes before the restart so the server starts with the new audit settings.
        topology.adminConfigSave();
        topology.restart();
    }

    /**
     * Disables auditing and security if previously enabled
     * @throws Exception
     */
    public void disableAuditing() throws Exception {
        // Auditing is switched off before its filter is deleted.
        topology.executeWsadminCommand("AdminTask.modifyAuditPolicy('[-auditEnabled false ]') ");

        // filterId is null unless enableAuditing ran in this helper.
        if (filterId != null) {
            String command = "AdminTask.deleteAuditFilterByRef('[-filterRef " + filterId + " ]')";
            topology.executeWsadminCommand(command);
        }
        if (topology.iszos()) {
            // On z/OS the change is saved and the server restarted.
            String command = "AdminTask.setGlobalSecurity('[-enabled false]')";
            topology.executeWsadminCommand(command);
            topology.adminConfigSave();
            topology.restart();
        } else {
            SecurityConfigurator securityConfigurator = topology.getSecurityConfigurator();
            securityConfigurator.adminSecurity(false);
            securityConfigurator.apply();
        }
    }

    /**
     * The method assumes that there is a single file emitter present on the topology servers
     * @return the emitter reference
     * @throws Exception
     */
    private String getEmitterRef() throws Exception {
        String command = "AdminTask.listAuditEmitters()";
        String returned = topology.executeWsadminCommand(command);
        Pattern pattern = Pattern.compile("\\[emitterRef ([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(returned);

        boolean found = matcher.find();
        Assert.assertTrue("Couldn't make heads nor tails of the list of emitters: " + returned, found);

        String emitterId = matcher.group(1);
        int index = matcher.start();
        // Searching again from one past the first match's start skips that match, so any second
        // emitterRef fails the assertion.
        found = matcher.find(index + 1);
        Assert.assertFalse("There was more than one emitter present: " + returned, found);

        return emitterId;
    }

    /**
     * The method assumes that there is a single audit event factory present on the topology servers
     * @return the audit event factory reference
     * @throws Exception
     */
    private String getFactoryRef() throws Exception {
        String command = "AdminTask.listAuditEventFactories()";
        String returned = topology.executeWsadminCommand(command);
        Pattern pattern = Pattern.compile("\\[auditEventFactoryRef ([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(returned);

        boolean found = matcher.find();
        Assert.assertTrue("Couldn't make heads nor tails of the list of factories: " + returned, found);

        String factoryId = matcher.group(1);
        int index = matcher.start();
        // Searching again from one past the first match's start skips that match, so any second
        // factory reference fails the assertion.
        found = matcher.find(index + 1);
        Assert.assertFalse("There was more than one factory present: " + returned, found);

        return factoryId;
    }

    /**
     * @return the audit log that is used by this helper.
     */
    public AuditLog getLog() {
        return auditLog;
    }

}
