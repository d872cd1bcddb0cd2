// Stand-in for the captive login page of the campus Wi-Fi DVFU-HOTEL, which can't be had here.
// It answers plain HTTP and HTTPS (key: stubs/portal.p12) on one loopback port, since the app takes one host:port for both.
// Run from the project's folder: java stubs/PortalStub.java PORT LOGIN:PASSWORD ...   (!LOGIN:PASSWORD is a barred login,
// ?LOGIN:PASSWORD one whose posts the page drops unanswered)
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class PortalStub implements Runnable
{
    final ServerSocket server;
    final SSLSocketFactory tls;
    final Map<String, String> passwords = new HashMap<>();
    final Set<String> barred = new HashSet<>();
    final Set<String> dropped = new HashSet<>();
    final Set<InetAddress> loggedIn = ConcurrentHashMap.newKeySet();

    public PortalStub(int port, String... logins) throws Exception
    {
        for (String login : logins)
        {
            String[] pair = login.split(":", 2);
            if (pair[0].startsWith("!")) barred.add(pair[0] = pair[0].substring(1));
            if (pair[0].startsWith("?")) dropped.add(pair[0] = pair[0].substring(1));
            passwords.put(pair[0], pair[1]);
        }
        char[] secret = "portalstub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal.p12")) { keys.load(in, secret); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception
    {
        String[] logins = new String[args.length - 1];
        System.arraycopy(args, 1, logins, 0, logins.length);
        PortalStub stub = new PortalStub(Integer.parseInt(args[0]), logins);
        System.out.println("login page stand-in on 127.0.0.1:" + stub.port());
        stub.run();
    }

    public int port()
    {
        return server.getLocalPort();
    }

    public void close() throws IOException
    {
        server.close();
    }

    public void run()
    {
        while (!server.isClosed())
        {
            try
            {
                final Socket socket = server.accept();
                new Thread(() -> answer(socket)).start();
            }
            catch (IOException e) { }
        }
    }

    void answer(Socket socket)
    {
        try (Socket plain = socket)
        {
            int start = socket.getInputStream().read();
            boolean https = start == 0x16; // a TLS handshake starts with this byte
            InputStream first = new ByteArrayInputStream(new byte[]{(byte) start});
            Socket conn = https ? tls.createSocket(socket, first, true) : socket;
            InputStream in = https ? conn.getInputStream() : new SequenceInputStream(first, socket.getInputStream());

            String[] request = line(in).split(" ");
            int length = 0;
            String host = "";
            for (String header; !(header = line(in)).isEmpty(); )
            {
                String name = header.substring(0, header.indexOf(':')).trim().toLowerCase();
                String value = header.substring(header.indexOf(':') + 1).trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                if (name.equals("host")) host = value;
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);

            InetAddress client = socket.getInetAddress();
            String location = null, page;
            if (request[0].equals("GET"))
            {
                if (!loggedIn.contains(client)) location = "https://" + host + "/login.html";
                page = location == null ? "online" : "log in";
            }
            else
            {
                Map<String, String> form = new HashMap<>();
                for (String field : new String(body, "UTF-8").split("&"))
                {
                    String[] pair = field.split("=", 2);
                    form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                }
                String login = form.get("username");
                if (dropped.contains(login)) throw new IOException("post of " + login + " left unanswered");
                if (barred.contains(login)) page = "statusCode=4";
                else if (passwords.containsKey(login) && passwords.get(login).equals(form.get("password")))
                {
                    loggedIn.add(client);
                    page = "Logged In";
                }
                else page = "statusCode=5";
            }
            System.out.println((https ? "https " : "http ") + client.getHostAddress() + " " + request[0] + " " + request[1]
                    + " -> " + (location == null ? "" : "Location: " + location + ", ") + page);

            byte[] html = ("<html><body>" + page + "</body></html>\n").getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + html.length
                    + (location == null ? "" : "\r\nLocation: " + location) + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(html);
            out.flush();
            conn.close();
        }
        catch (Exception e)
        {
            System.out.println("request dropped: " + e);
        }
    }

    static String line(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') line.write(c);
        return line.toString("UTF-8");
    }
}
