// Stand-in for the machine controller, for tests and tries on this machine: not a rebuild of it.
// It serves a root folder over FTP on 127.0.0.1 port 21 with the account FtpDownloader logs in
// with, and prints each line it receives on the debug port, 127.0.0.1 port 4000.
package controller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Sets up a local test server in its constructor: it creates the base folders under the root,
 * starts an FTP server for one write-enabled user whose home is that root, and adds a hook that
 * rejects a STOR into a parent folder that does not exist. A daemon thread reads the debug port
 * one connection at a time and queues each line in received. Once stop closes that socket, the
 * thread ends.
 */
public class ControllerStandIn {

    private static final String HOST = "127.0.0.1";
    private static final String[] BASE_FOLDERS = {"application/control/ieccontrol",
        "application/control/config", "system/config", "application/view",
        "workspace/data/sequence"};

    /** Every line received on the debug port, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final FtpServer ftpServer;
    private final ServerSocket debugPort;

    public ControllerStandIn(File root) throws Exception {
        for (String folder : BASE_FOLDERS) {
            new File(root, folder).mkdirs();
        }

        BaseUser user = new BaseUser();
        user.setName("FTP_USER_PLACEHOLDER");
        user.setPassword("FTP_PASSWORD_PLACEHOLDER");
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(List.of(new WritePermission()));

        FtpServerFactory factory = new FtpServerFactory();
        factory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        factory.getFtplets().put("missingFolder", new MissingFolderFtplet());
        ftpServer = factory.createServer();
        ftpServer.start();

        debugPort = new ServerSocket(4000, 50, InetAddress.getByName(HOST));
        Thread reader = new Thread(this::readDebugPort, "debug port");
        reader.setDaemon(true);
        reader.start();
    }

    private void readDebugPort() {
        while (true) {
            try (Socket sock = debugPort.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println("debug port: " + line);
                    received.add(line);
                }
            } catch (IOException e) {
                if (debugPort.isClosed()) {
                    return;
                }
            }
        }
    }

    public void stop() throws IOException {
        ftpServer.stop();
        debugPort.close();
    }

    /** Like the controller, a STOR into a folder that does not exist is answered with 553. */
    static class MissingFolderFtplet extends DefaultFtplet {
        @Override
        public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
                throws FtpException, IOException {
            String name = request.getArgument();
            int index = name == null ? -1 : name.lastIndexOf('/');
            if (request.getCommand().equalsIgnoreCase("STOR") && index > 0
                    && !session.getFileSystemView().getFile(name.substring(0, index)).doesExist()) {
                session.getDataConnection().closeDataConnection();
                session.write(new DefaultFtpReply(553, "No such directory."));
                return FtpletResult.SKIP;
            }
            return super.beforeCommand(session, request);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: ControllerStandIn ROOT_FOLDER");
            return;
        }
        new ControllerStandIn(new File(args[0]));
        System.out.println("controller stand-in serving " + args[0]
            + " on " + HOST + " (FTP port 21, debug port 4000)");
    }
}
