package com.ibm.componenttest.audit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;

/**
 * The class representing an entry from an audit log. Construct an AuditEntry for each line of the log file.
 */
public class AuditEntry {

    /**
     * Groups in order are sequence, event type, program name, action, resource name and creation
     * time; each text group stops at the next '|'.
     */
    private static final Pattern parser = Pattern.compile("Seq = ([0-9]*) \\| Event Type = ([^\\|]*) \\| .*\\| ProgName = ([^\\|]*) \\| Action = ([^\\|]*) .* ResourceName = ([^\\|]*).* CreationTime = ([^\\|]*).*");

    private final int sequence;
    private final String originalRecord;
    private final String eventType;
    private final String programName;
    private final String action;
    private final String resourceName;
    private final String creationTime;

    /**
     * Constructor - parses a line from the audit log file.
     * @param line the audit record line to parse
     */
    public AuditEntry(String line) {
        // The raw line is kept so toString shows the record exactly as logged.
        originalRecord = line;
        Matcher m = parser.matcher(line);
        // find() accepts a match anywhere in the line; a line that does not match fails the
        // calling test with an AssertionError.
        Assert.assertTrue(m.find());
        int groupIndex = 1;
        // An empty Seq value makes Integer.valueOf throw NumberFormatException.
        sequence = Integer.valueOf(m.group(groupIndex++));
        eventType = m.group(groupIndex++);
        programName = m.group(groupIndex++);
        action = m.group(groupIndex++);
        resourceName = m.group(groupIndex++);
        creationTime = m.group(groupIndex++);
    }

    /**
     * @return the sequence number for this record
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @return the event type for this record
     */
    public String getEventType() {
        return eventType;
    }

    /**
     * @return the programme name for this entry
     */
    public String getProgramName() {
        return programName;
    }

    /**
     * @return the action for this entry
     */
    public String getAction() {
        return action;
    }

    /**
     * @return the resource name for this entry
     */
    public String getResourceName() {
        return resourceName;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "AuditEntry: [" + originalRecord + "]";
    }

    /**
     * @return the creation time for this entry, or null if it is absent or recorded as "null"
     */
    public Object getCreationTime() {
        // A missing value and the literal text "null", ignoring surrounding spaces, both come back
        // as null.
        if (creationTime == null || "null".equals(creationTime.trim()))
            return null;
        return creationTime;
    }

}
