// Stand-in for the OBD protocol library's ELM327 protocol (com.connector.ecu.prot.obd): initialises
// the adapter with AT commands, detects the ECUs and their supported PIDs, then runs the selected
// OBD-II service over the adapter's streams, decoding every answer (ISO 9141-2 headers on).
package com.connector.ecu.prot.obd;

import com.connector.ecu.EcuDataItem;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ElmProt extends ObdProt {
    public enum STAT { DISCONNECTED, INITIALIZING, ECU_DETECT, ECU_DETECTED, CONNECTED }

    public interface Listener {
        void onStatus(STAT status);

        void onEcuIds(Set<Integer> ids);

        void onError(String error);
    }

    private static final String[] INIT = {"ATZ", "ATE0", "ATL0", "ATS1", "ATH1", "ATSP0"};

    private volatile STAT status = STAT.DISCONNECTED;
    private volatile boolean stopped;
    private InputStream in;
    private OutputStream out;
    private Listener listener;

    public STAT getStatus() {
        return status;
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
    }

    public void run(InputStream in, OutputStream out, Listener listener) throws IOException {
        this.in = new BufferedInputStream(in);
        this.out = out;
        this.listener = listener;
        stopped = false;
        try {
            setStatus(STAT.INITIALIZING);
            for (String cmd : INIT) {
                send(cmd);
            }
            setStatus(STAT.ECU_DETECT);
            Set<Integer> pids;
            while ((pids = detect()) == null) {
                pause(2000);
                if (stopped) {
                    return;
                }
            }
            setStatus(STAT.ECU_DETECTED);
            setStatus(STAT.CONNECTED);
            Map<Integer, EcuDataItem> items = new HashMap<>();
            while (!stopped) {
                int s;
                boolean clear, codes;
                synchronized (this) {
                    s = service;
                    clear = clearPending;
                    codes = !clear && codesPending;
                    clearPending = false;
                    if (codes) {
                        codesPending = false;
                    }
                }
                if (clear) {
                    clearCodes(s);
                } else if (codes) {
                    readCodes(s);
                } else {
                    if (s == 1) {
                        poll(pids, items);
                    }
                    pause(100);
                }
            }
        } catch (EOFException e) {
            // the adapter closed the stream
        } catch (IOException e) {
            if (!stopped) {
                throw e;
            }
        } finally {
            setStatus(STAT.DISCONNECTED);
        }
    }

    private void setStatus(STAT s) {
        status = s;
        listener.onStatus(s);
    }

    private void pause(long ms) {
        synchronized (this) {
            try {
                if (!stopped && !clearPending && !codesPending) {
                    wait(ms);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stopped = true;
            }
        }
    }

    /** The supported PIDs this class can decode, or null (after reporting the answer) if no ECU answered. */
    private Set<Integer> detect() throws IOException {
        Set<Integer> ecus = new TreeSet<>(), pids = new TreeSet<>();
        for (int base = 0; base < 0x100; base += 0x20) {
            List<String> answer = send(String.format("01%02X", base));
            boolean more = false;
            for (int[] f : frames(answer)) {
                if (f.length < 7 || f[1] != 0x41 || f[2] != base) {
                    continue;
                }
                if (base == 0) {
                    ecus.add(f[0]);
                }
                for (int i = 0; i < 32; i++) {
                    int pid = base + i + 1;
                    if ((f[3 + i / 8] >> (7 - i % 8) & 1) == 0) {
                        continue;
                    }
                    if (pid == base + 0x20) {
                        more = true;
                    } else if (EcuDataItem.forPid(pid) != null) {
                        pids.add(pid);
                    }
                }
            }
            if (base == 0 && ecus.isEmpty()) {
                listener.onError(String.join(" ", answer));
                return null;
            }
            if (!more) {
                break;
            }
        }
        listener.onEcuIds(ecus);
        return pids;
    }

    private void poll(Set<Integer> pids, Map<Integer, EcuDataItem> items) throws IOException {
        for (int pid : pids) {
            if (stopped || service != 1 || clearPending) {
                return;
            }
            List<String> answer = send(String.format("01%02X", pid));
            int[] data = find(frames(answer), 0x41, pid);
            if (data == null) {
                listener.onError(String.join(" ", answer));
                continue;
            }
            EcuDataItem item = items.computeIfAbsent(pid, EcuDataItem::forPid);
            item.decode(data);
            PidPvs.put(pid, item);
        }
    }

    private void readCodes(int s) throws IOException {
        List<String> answer = send(String.format("%02X", s));
        Set<String> codes = new LinkedHashSet<>();
        boolean answered = answer.contains("NO DATA");
        for (int[] f : frames(answer)) {
            if (f[1] != 0x40 + s) {
                continue;
            }
            answered = true;
            for (int i = 2; i + 1 < f.length; i += 2) {
                if (f[i] != 0 || f[i + 1] != 0) {
                    codes.add(String.format("%c%d%X%02X", "PCBU".charAt(f[i] >> 6), f[i] >> 4 & 3, f[i] & 15, f[i + 1]));
                }
            }
        }
        if (!answered) {
            listener.onError(String.join(" ", answer));
            return;
        }
        tCodes.clear();
        for (String code : codes) {
            tCodes.put(code, code);
        }
    }

    private void clearCodes(int s) throws IOException {
        List<String> answer = send("04");
        if (find(frames(answer), 0x44, -1) == null) {
            listener.onError(String.join(" ", answer));
        }
        if (s == 3 || s == 7 || s == 10) {
            codesPending = true;
        }
    }

    /** The bytes after mode (and pid, when not -1) of the first frame answering them. */
    private static int[] find(List<int[]> frames, int mode, int pid) {
        for (int[] f : frames) {
            if (f[1] == mode && (pid < 0 || f.length > 2 && f[2] == pid)) {
                return Arrays.copyOfRange(f, pid < 0 ? 2 : 3, f.length);
            }
        }
        return null;
    }

    /** Each answer line with a valid checksum: the ECU address (3rd header byte), then the data bytes. */
    private static List<int[]> frames(List<String> lines) {
        List<int[]> frames = new ArrayList<>();
        for (String line : lines) {
            String hex = line.replace(" ", "");
            if (!hex.matches("([0-9A-Fa-f]{2}){5,}")) {
                continue;
            }
            int[] b = new int[hex.length() / 2];
            int sum = 0;
            for (int i = 0; i < b.length; i++) {
                b[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                sum += i < b.length - 1 ? b[i] : 0;
            }
            if ((sum & 0xFF) == b[b.length - 1]) {
                frames.add(Arrays.copyOfRange(b, 2, b.length - 1));
            }
        }
        return frames;
    }

    /** Sends the command and returns the answer's lines up to the prompt, without blanks, echo and SEARCHING... */
    private List<String> send(String cmd) throws IOException {
        out.write((cmd + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '>') {
            if (c == -1) {
                throw new EOFException();
            }
            sb.append((char) c);
        }
        List<String> lines = new ArrayList<>();
        for (String line : sb.toString().split("[\r\n]+")) {
            line = line.trim();
            if (!line.isEmpty() && !line.replace(" ", "").equalsIgnoreCase(cmd) && !line.startsWith("SEARCHING")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
