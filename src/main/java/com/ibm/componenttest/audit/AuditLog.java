package com.ibm.componenttest.audit;

import com.ibm.ws.topology.helper.Topology;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Assert;

/**
 * This class will process logs produced by the audit test helper.
 */
public class AuditLog {


    /**
     * Event type name to pass to getEventsOfEventType.
     */
    public static final String SECURITY_RESOURCE_ACCESS = "SECURITY_RESOURCE_ACCESS";

    /*
     * The Topology object that will be used to fetch the audit log.
     */
    private final Topology topology;

    /*
     * The entries that are cached locally, indexed by sequence number.
     */
    private final SortedMap<Integer, AuditEntry> entries;

    /*
     * The length of audit file that has been processed. Used to "mark" where we've got to so we don't process the entire file every time.
     */
    private long highTide = 0;

    /*
     * Name of the audit file that is currently being processed.
     */
    private String auditFileName;

    /*
     * The highest sequence number seen when the log was baselined - entries with lower or equal sequence numbers are ignored.
     */
    private int baselineSequenceNumber;
    private Logger logger = null;


    /**
     * Constructor
     * @param t the topology used to fetch the server logs
     */
    public AuditLog(Topology t) {
        topology = t;
        // A TreeMap keeps entries in ascending sequence order, so lastKey() is the highest
        // sequence cached and a repeated sequence replaces the earlier entry.
        entries = new TreeMap<Integer, AuditEntry>();
        // With a null topology the logger stays null, so logging calls check for null first.
        if (t != null) {
            logger = t.getLogger();
        }
    }

    /**
     * Loads the remote audit log locally, adding to the local cached version of the log.
     * @throws Exception
     */
    public void refreshFromRemoteServer() throws Exception {
        InputStream is = null;
        BufferedReader bufferedReader = null;
        boolean readZipFile = true;
        ZipFile zipFile = null;
        ZipEntry auditFile = null;
        try {
            //Run through at most 20 times so that we don't go on infinitely, retrying while the audit file's input stream is not available.
            for (int i = 0; i < 20 && readZipFile; i++) {
                File serverLogs = topology.getServerLogs();

                zipFile = new ZipFile(serverLogs);
                auditFile = getAuditFile(zipFile);

                // The loop ends unless the audit entry exists but its stream is null.
                readZipFile = false;
                //if the audit file is not null then let's get its input stream. If it's not there we set readZipFile so that we run the loop again
                if (auditFile != null) {
                    is = zipFile.getInputStream(auditFile);
                    if (is == null) {
                        logger.info("The input stream from the audit file " + auditFile + " is null. Waiting before checking again.");
                        //wait before trying to read the file again
                        Thread.sleep(500);
                        readZipFile = true;
                    }
                }
            }
            //The input stream should be not null
            Assert.assertNotNull("The input stream from the audit file " + auditFile + " is null", is);
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            String record;
            if (logger != null) {
                logger.info("Skipping " + highTide + " characters in " + auditFile.getName());
            }
            // skip() returns the characters actually skipped, so highTide is capped at the current
            // file length.
            highTide = bufferedReader.skip(highTide);
            do {
                record = bufferedReader.readLine();
                if (record != null) {
                    if (logger != null) {
                        logger.info(record);
                    }
                    // One character is added per line for its terminator, so highTide counts
                    // characters in the same unit that skip() takes.
                    highTide += (record.length() + 1);
                    //Only lines starting with "Seq =" are audit records
                    if (record.startsWith("Seq =")) {
                        AuditEntry currentEntry = new AuditEntry(record);
                        // Records at or below the baseline are dropped, so entries written before
                        // baseline() never reappear.
                        if (currentEntry.getSequence() > baselineSequenceNumber) {
                            entries.put(currentEntry.getSequence(), currentEntry);
                        }
                    }
                }
            } while (record != null);

        } finally {
            // Closing the ZipFile also closes the stream it handed out.
            if (zipFile != null) {
                zipFile.close();
            }
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
    }

    /**
     * @param zipFile
     * @return the most recent audit log file from the provided zip file; the assertion fails if there isn't one
     */
    private ZipEntry getAuditFile(ZipFile zipFile) {

        Enumeration<? extends ZipEntry> zes = zipFile.entries();
        ZipEntry auditFile = null;
        while (zes.hasMoreElements()) {
            ZipEntry ze = zes.nextElement();

            // Any entry whose name contains "BinaryAudit_" counts as an audit log.
            if (ze.getName().contains("BinaryAudit_")) {

                if (logger != null) {
                    logger.info("Found Audit log " + ze.getName());
                }
                // The entry with the latest modification time wins; on a tie the first one found
                // is kept.
                if ((auditFile == null) || (auditFile.getTime() < ze.getTime())) {
                    auditFile = ze;

                    if (logger != null) {
                        logger.info("Set Audit file to be " + ze.getName());
                    }
                    // A different file name means reading restarts from its beginning.
                    if (!auditFile.getName().equals(auditFileName)) {
                        if (logger != null) {
                            logger.info("Found new Audit file.");

                        }
                        // Records from the previous file are dropped rather than mixed with the
                        // new file's sequence numbers, and the new file's numbers start again, so
                        // the baseline is reset.
                        if (auditFileName != null) {
                            System.err.println("Switched audit files, probably because of a server restart. Old audit records will be lost.");
                            entries.clear();
                            baselineSequenceNumber = 0;
                        }
                        auditFileName = auditFile.getName();
                        highTide = 0;
                    } else {
                        if (logger != null) {
                            logger.info("Reading existing audit log");
                        }
                    }

                }
            }
        }

        Assert.assertNotNull("No audit log could be found after enabling auditing.", auditFile);
        return auditFile;
    }

    /**
     * Refreshes the local cache, records the highest sequence number seen as the baseline and then clears the cache.
     * @throws Exception
     */
    public void baseline() throws Exception {
        refreshFromRemoteServer();
        // With nothing cached, the previous baseline is kept.
        if (entries.size() > 0) {
            baselineSequenceNumber = entries.lastKey();
        }

        // Clearing here means later queries see only records written after this call.
        entries.clear();

    }

    /**
     * Returns matching entries in ascending sequence order, or an empty array if none match;
     * eventType must not be null.
     */
    public AuditEntry[] getEventsOfEventType(String eventType) {
        List<AuditEntry> list = new ArrayList<AuditEntry>();
        Collection<AuditEntry> collection = entries.values();
        for (AuditEntry entry : collection) {
            if (eventType.equals(entry.getEventType())) {
                list.add(entry);
            }
        }
        return list.toArray(new AuditEntry[] {});
    }

}
