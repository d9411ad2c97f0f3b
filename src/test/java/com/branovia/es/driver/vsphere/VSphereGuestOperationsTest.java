package com.branovia.es.driver.vsphere;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.TempDirFileOps;
import com.branovia.es.exceptions.DriverBadCredentialsVSphereGuestMachineException;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.sm.BaseVlinkStateFactory;
import com.branovia.es.vlink.RemoteTempOpsSsh;
import com.branovia.es.vlink.VlinkRemoteAccessFactory.VlinkRemoteAccess;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.securestrings.services.SecureStringStatic;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.os.OsFamily;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

import stubs.vcenter.VCenterStandIn;

/**
 * The vSphere connector's remote access reaches a Windows VM of a vCenter (the vCenter stand-in on
 * loopback) through guest operations: it copies a script into the guest's temp folder, runs it and
 * waits for its exit code, reads back the file it wrote and removes the script; a wrong guest
 * password is refused. On a Linux VM the script runs from /tmp through the guest's shell.
 */
@SpringBootTest
@AutoConfigureMockMvc
class VSphereGuestOperationsTest {

    @Autowired
    private BaseVlinkStateFactory states;
    @Autowired
    private VSphereDriverRepository vsphere;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void runsAScriptInAGuestAndReadsItsResult(@TempDir Path guests, @TempDir Path local) throws Exception {
        // Eight characters of a UUID keep the VM and source names unique per run.
        String run = UUID.randomUUID().toString().substring(0, 8);
        Files.createDirectories(guests.resolve("Windows/Temp"));
        Path script = local.resolve("greet.cmd");
        // The script is a shell script despite its .cmd name; it writes out.txt beside itself and
        // exits with 3.
        Files.writeString(script, "echo \"hello $1\" > \"$(dirname \"$0\")/out.txt\"\nexit 3\n");

        try (VCenterStandIn vcenter = new VCenterStandIn(0, "administrator", "s3cret", "guest-admin", "guest-pw", guests)) {
            EndpointServer vm = vm(vcenter, "win-" + run, "Microsoft Windows Server 2019 (64-bit)", OsFamily.WINDOWS);
            try {
                // guest() is called twice, and each call gives the VM a fresh credentials object
                // before building a new state.
                VlinkRemoteAccess access = vsphere.getVlinkRemoteAccessFactory(guest(vm, "guest-pw")).getDefaultForServer(guest(vm, "guest-pw"));
                try {
                    TempDirFileOps ops = access.getRemoteAccess();
                    assertThat(ops.runInTempDir(script.toFile(), "greet.cmd", new String[] {"endpoint"}, true)).isEqualTo(3L);
                    File out = local.resolve("out.txt").toFile();
                    ops.copyFileFromRemoteTempDir("out.txt", out);
                    assertThat(Files.readString(out.toPath(), StandardCharsets.UTF_8)).isEqualTo("hello endpoint\n");
                    assertThat(ops.fileExitsInTempDir("greet.cmd")).isTrue();
                    ops.cleanRunInTempDir("greet.cmd");
                    assertThat(guests.resolve("Windows/Temp/greet.cmd")).doesNotExist();
                } finally {
                    access.close();
                }

                VlinkRemoteAccess refused = vsphere.getVlinkRemoteAccessFactory(guest(vm, "wrong")).getDefaultForServer(guest(vm, "wrong"));
                try {
                    // The wrong guest password is refused once the copy runs, with the
                    // guest-specific bad-credentials exception.
                    assertThatThrownBy(() -> refused.getRemoteAccess().copyFileToRemoteTempDir("greet.cmd", script.toFile()))
                            .isInstanceOf(DriverBadCredentialsVSphereGuestMachineException.class);
                } finally {
                    refused.close();
                }
            } finally {
                remove(vm);
            }
        }
    }

    /** On a Linux guest the connector's installer is run by the guest's bash from /tmp, where it leaves its channel's status folder. */
    @Test
    void runsAnInstallerInALinuxGuestWithBashFromTmp(@TempDir Path guests, @TempDir Path local) throws Exception {
        String run = UUID.randomUUID().toString().substring(0, 8);
        Path installer = local.resolve("installer.sh");
        // ${BASH_VERSION:+bash} expands to "bash" only when BASH_VERSION is set, so the second
        // word shows bash ran the installer.
        Files.writeString(installer, "mkdir -p \"$(dirname \"$0\")/channel/status\"\necho \"$1 ${BASH_VERSION:+bash}\" > \"$(dirname \"$0\")/state.txt\"\n");

        try (VCenterStandIn vcenter = new VCenterStandIn(0, "administrator", "s3cret", "guest-admin", "guest-pw", guests)) {
            EndpointServer vm = vm(vcenter, "lin-" + run, "Debian GNU/Linux 12 (64-bit)", OsFamily.LINUX);
            VlinkRemoteAccess access = vsphere.getVlinkRemoteAccessFactory(guest(vm, "guest-pw")).getDefaultForServer(guest(vm, "guest-pw"));
            try {
                TempDirFileOps ops = access.getRemoteAccess();
                // The run suffix makes the installer's name unique; zero is the script's final
                // status.
                assertThat(ops.runInTempDir(installer.toFile(), "installer.sh_" + run, new String[] {"-coreid=" + run}, true)).isZero();
                File state = local.resolve("state.txt").toFile();
                ops.copyFileFromRemoteTempDir("state.txt", state);
                assertThat(Files.readString(state.toPath(), StandardCharsets.UTF_8)).isEqualTo("/tmp bash\n");
                // The cast holds only if the Linux guest's ops are a RemoteTempOpsSsh. The folder
                // shows the script's own directory was /tmp.
                assertThat(((RemoteTempOpsSsh) ops).getFileOps().dirExists("/tmp/channel/status")).isTrue();
            } finally {
                access.close();
                remove(vm);
            }
        }
    }

    /**
     * The vSphere connections trust the vCenter's own certificate, self-signed and naming 127.0.0.1 alone, also when
     * it is reached as localhost; other HTTPS connections of the server keep the JVM's certificate and host name checks.
     */
    @Test
    void otherHttpsConnectionsKeepTheirChecksBesideTheVSphereConnections(@TempDir Path guests, @TempDir Path local) throws Exception {
        String run = UUID.randomUUID().toString().substring(0, 8);
        Files.createDirectories(guests.resolve("Windows/Temp"));
        Path note = Files.writeString(local.resolve("note.txt"), "hello\n");

        try (VCenterStandIn vcenter = new VCenterStandIn(0, "administrator", "s3cret", "guest-admin", "guest-pw", guests)) {
            // The vCenter is reached as localhost, a name the certificate does not carry, and the
            // copy round trip must still work.
            EndpointServer vm = vm(vcenter, "localhost", "win-" + run, "Microsoft Windows Server 2019 (64-bit)", OsFamily.WINDOWS);
            try {
                VlinkRemoteAccess access = vsphere.getVlinkRemoteAccessFactory(guest(vm, "guest-pw")).getDefaultForServer(guest(vm, "guest-pw"));
                try {
                    TempDirFileOps ops = access.getRemoteAccess();
                    ops.copyFileToRemoteTempDir("note.txt", note.toFile());
                    File back = local.resolve("back.txt").toFile();
                    ops.copyFileFromRemoteTempDir("note.txt", back);
                    assertThat(Files.readString(back.toPath(), StandardCharsets.UTF_8)).isEqualTo("hello\n");
                } finally {
                    access.close();
                }

                HttpsURLConnection other = (HttpsURLConnection) new URL("https://127.0.0.1:" + vcenter.getPort() + "/sdk").openConnection();
                assertThatThrownBy(other::connect).isInstanceOf(SSLHandshakeException.class);
                // The JVM-wide default verifier must still reject localhost, so the vSphere setup
                // has not replaced it with a more lenient one.
                assertThat(HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", null)).isFalse();
            } finally {
                remove(vm);
            }
        }
    }

    private EndpointServer vm(VCenterStandIn vcenter, String name, String guestOs, OsFamily osFamily) {
        return vm(vcenter, "127.0.0.1", name, guestOs, osFamily);
    }

    /** A powered-on VM of the stand-in with running tools, stored as an endpoint of its own vCenter discovery source. */
    private EndpointServer vm(VCenterStandIn vcenter, String vcenterHost, String name, String guestOs, OsFamily osFamily) {
        String vmRef = vcenter.addVm(name, UUID.randomUUID().toString(), guestOs, name + ".test", "10.20.0.21", vcenter.addHost("esx-" + name + ".test"));
        return tx.execute(t -> {
            VCenterDiscoverySource source = new VCenterDiscoverySource("vc-guest-" + name).setHost(vcenterHost + ":" + vcenter.getPort())
                    .setUserName("administrator").setPassword(SecureStringStatic.secure("s3cret"));
            em.persist(source);
            EndpointServer endpoint = new EndpointServer();
            endpoint.setCoreServerId(UUID.randomUUID() + "-CS");
            endpoint.setType(MachineType.VM);
            endpoint.setName(name);
            endpoint.setHostName(name + ".test");
            endpoint.setDiscoverySource(source);
            endpoint.setRefValue(vmRef);
            // The VM is stored as powered on and OK, with tools running and a tools version set.
            endpoint.setPowerState(EndpointServerPowerState.ON);
            endpoint.setStatus(EndpointServerStatus.OK);
            endpoint.setToolsStatus(VmToolsStatus.TOOLS_OK);
            endpoint.setToolsVersion("11333");
            endpoint.setOsFamily(osFamily);
            em.persist(endpoint);
            return endpoint;
        });
    }

    /**
     * Both rows are looked up by id because vm is detached. The endpoint, which refers to the
     * source, is removed first, in the same transaction.
     */
    private void remove(EndpointServer vm) {
        tx.executeWithoutResult(t -> {
            em.remove(em.find(EndpointServer.class, vm.getId()));
            em.remove(em.find(VCenterDiscoverySource.class, vm.getDiscoverySource().getId()));
        });
    }

    /** The VM as the connector sees it, with the guest account it logs in with. */
    private BaseVlinkState guest(EndpointServer vm, String password) {
        Credentials credentials = new Credentials().setUserName("guest-admin").setPassword(SecureStringStatic.secure(password));
        credentials.setActive(true);
        vm.setCredentials(null); // unsaved accounts count as the same one, so the former is let go first
        vm.setCredentials(credentials);
        // The state is built from the detached VM carrying the new credentials.
        return states.createFrom(vm);
    }
}
