import com.ibm.componenttest.audit.AuditEntry;
import com.ibm.componenttest.audit.AuditLog;
import com.ibm.componenttest.audit.AuditTestHelper;
import com.ibm.ws.topology.helper.Topology;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * A component test's use of the library: enable auditing, read the events of one type, disable auditing.
 */
public class AuditExample {
    public static void main(String[] args) throws Exception {
        Topology topology = new Topology();
        AuditTestHelper audit = new AuditTestHelper(topology);
        audit.enableAuditing();

        // What the server writes into its log folder while auditing is on.
        Path logs = Paths.get(System.getProperty("topology.logRoot", "logs"));
        Files.createDirectories(logs);
        Files.write(logs.resolve("BinaryAudit_server1.log"), Arrays.asList(
            "Seq = 1 | Event Type = SECURITY_AUTHN | Outcome = SUCCESS | ProgName = login | Action = authn | ResourceName = /shop | CreationTime = null |",
            "Seq = 2 | Event Type = SECURITY_RESOURCE_ACCESS | Outcome = SUCCESS | ProgName = web | Action = GET | ResourceName = /shop/cart | CreationTime = null |"));

        AuditLog log = audit.getLog();
        log.refreshFromRemoteServer();
        for (AuditEntry entry : log.getEventsOfEventType(AuditLog.SECURITY_RESOURCE_ACCESS)) {
            System.out.println(entry.getSequence() + " " + entry.getAction() + " " + entry.getResourceName());
        }
        audit.disableAuditing();
    }
}
