// Stand-in for an ELM327 adapter and its car: answers AT commands like an ELM327 (ISO 9141-2 frames
// when headers are on) and OBD-II requests from a simulated car whose values move over time. It serves
// a pair of streams, or TCP clients on 127.0.0.1 only: java elm327.Elm327Simulator PORT
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public class Elm327Simulator {
    private static final int[] PIDS = {0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x10, 0x11, 0x20, 0x2F};
    private static final int ECU = 0x10;

    private final long start = System.currentTimeMillis();
    private final Random random = new Random();
    private final List<String> stored = new ArrayList<>(Arrays.asList("P0133", "P0420", "C0035", "U0123"));
    private final List<String> pending = new ArrayList<>(Collections.singletonList("P0300"));
    private final List<String> permanent = Collections.singletonList("P0420");
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;

    private static class Session {
        boolean echo = true, headers, spaces = true, searching = true;
    }

    public static void main(String[] args) throws Exception {
        int port = new Elm327Simulator().listen(Integer.parseInt(args[0]));
        System.out.println("ELM327 simulator listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public int listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        server = ss;
        daemon("elm327-server", () -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    clients.add(s);
                    daemon("elm327-client", () -> {
                        try (Socket socket = s) {
                            serve(socket.getInputStream(), socket.getOutputStream());
                        } catch (IOException e) {
                            // client gone
                        } finally {
                            clients.remove(s);
                        }
                    });
                } catch (IOException e) {
                    // server closed
                }
            }
        });
        return ss.getLocalPort();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        try {
            if (server != null) {
                server.close();
            }
            for (Socket s : clients) {
                s.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    public void serve(InputStream in, OutputStream out) throws IOException {
        Session session = new Session();
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            String cmd = line.toString().replace(" ", "").toUpperCase(Locale.ROOT);
            String echo = session.echo ? line + "\r" : "";
            line.setLength(0);
            if (!cmd.isEmpty()) {
                out.write((echo + answer(cmd, session) + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
    }

    private String answer(String cmd, Session s) {
        if (cmd.startsWith("AT")) {
            String at = cmd.substring(2);
            boolean on = at.endsWith("1");
            switch (at) {
                case "Z":
                    s.echo = s.spaces = s.searching = true;
                    s.headers = false;
                    return "ELM327 v1.5";
                case "I":
                    return "ELM327 v1.5";
                case "E0": case "E1": s.echo = on; return "OK";
                case "H0": case "H1": s.headers = on; return "OK";
                case "S0": case "S1": s.spaces = on; return "OK";
                default:
                    // Every other AT command, recognised or not, gets OK here, whereas a real
                    // ELM327 answers ? to an AT command it does not understand.
                    s.searching |= at.startsWith("SP");
                    return "OK";
            }
        }
        String searching = s.searching ? "SEARCHING...\r" : "";
        s.searching = false;
        synchronized (this) {
            switch (cmd) {
                case "03": return searching + format(codes(0x43, stored), s);
                case "07": return searching + format(codes(0x47, pending), s);
                case "0A": return searching + format(codes(0x4A, permanent), s);
                case "04":
                    stored.clear();
                    pending.clear();
                    return searching + format(Collections.singletonList(new int[]{0x44}), s);
            }
        }
        // Any other request, including valid hex for other OBD modes such as 02 or 09, gets ?
        // here, whereas a real ELM327 sends well-formed hex requests on to the vehicle and reports
        // its reply or NO DATA.
        if (!cmd.matches("01[0-9A-F]{2}")) {
            return "?";
        }
        int[] data = pid(Integer.parseInt(cmd.substring(2), 16));
        return searching + (data == null ? "NO DATA" : format(Collections.singletonList(data), s));
    }

    private int[] pid(int pid) {
        if (pid != 0 && Arrays.binarySearch(PIDS, pid) < 0) {
            return null;
        }
        double t = (System.currentTimeMillis() - start) / 1000.0;
        double speed = Math.max(0, 50 + 40 * Math.sin(t / 10) + noise(3));
        double rpm = 800 + speed * 30 + 150 * Math.sin(t * 1.3) + noise(50);
        double load = 20 + speed / 2 + noise(3);
        switch (pid) {
            case 0x04: return reply(pid, percent(load));
            case 0x05: return reply(pid, clamp(Math.min(90, 20 + t * 2) + noise(1) + 40));
            case 0x0B: return reply(pid, clamp(30 + load * 0.7));
            case 0x0C: return reply(pid, word(rpm * 4));
            case 0x0D: return reply(pid, clamp(speed));
            case 0x0F: return reply(pid, clamp(25 + 5 * Math.sin(t / 30) + noise(1) + 40));
            case 0x10: return reply(pid, word(rpm * load / 3000 * 100));
            case 0x11: return reply(pid, percent(12 + speed / 3 + noise(2)));
            case 0x2F: return reply(pid, percent(Math.max(5, 75 - t / 60)));
            default:
                int[] mask = new int[4];
                for (int p : PIDS) {
                    if (p > pid && p <= pid + 32) {
                        mask[(p - pid - 1) / 8] |= 0x80 >> (p - pid - 1) % 8;
                    }
                }
                return reply(pid, mask);
        }
    }

    private double noise(double amplitude) {
        return (random.nextDouble() * 2 - 1) * amplitude;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static int percent(double p) {
        return clamp(p * 255 / 100);
    }

    private static int[] word(double v) {
        int w = (int) Math.max(0, Math.min(0xFFFF, Math.round(v)));
        return new int[]{w >> 8, w & 0xFF};
    }

    private static int[] reply(int pid, int... data) {
        int[] r = new int[data.length + 2];
        r[0] = 0x41;
        r[1] = pid;
        System.arraycopy(data, 0, r, 2, data.length);
        return r;
    }

    /** ISO 9141-2 style: the mode byte and three codes a line, padded with 00 00, at least one line. */
    private static List<int[]> codes(int mode, List<String> codes) {
        List<int[]> lines = new ArrayList<>();
        for (int i = 0; i == 0 || i < codes.size(); i += 3) {
            int[] line = new int[7];
            line[0] = mode;
            for (int j = 0; j < 3 && i + j < codes.size(); j++) {
                String c = codes.get(i + j);
                line[1 + 2 * j] = "PCBU".indexOf(c.charAt(0)) << 6 | Integer.parseInt(c.substring(1, 3), 16);
                line[2 + 2 * j] = Integer.parseInt(c.substring(3), 16);
            }
            lines.add(line);
        }
        return lines;
    }

    private static String format(List<int[]> lines, Session s) {
        StringJoiner answer = new StringJoiner("\r");
        for (int[] data : lines) {
            List<Integer> bytes = new ArrayList<>(s.headers ? Arrays.asList(0x48, 0x6B, ECU) : Collections.emptyList());
            Arrays.stream(data).forEach(bytes::add);
            if (s.headers) {
                bytes.add(bytes.stream().mapToInt(Integer::intValue).sum() & 0xFF);
            }
            StringJoiner line = new StringJoiner(s.spaces ? " " : "");
            bytes.forEach(b -> line.add(String.format("%02X", b)));
            answer.add(line.toString());
        }
        return answer.toString();
    }
}
