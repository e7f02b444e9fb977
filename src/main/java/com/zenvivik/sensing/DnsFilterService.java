/*
 * Runs a VPN whose only route is the filter's DNS address, so DNS queries from apps that are not
 * exempt arrive here as raw IP/UDP packets on the tun. onStartCommand loads rules on a background
 * thread, then establish builds the interface and starts a reader thread running loop, which
 * parses each packet and hands queries to handle. handle settles each query on a fixed pool: an
 * NXDOMAIN answer, a rewritten address answer, or the answer from the resolvers of a non-VPN
 * network chosen by upstream. establish and close synchronize on the service, and the reader stops
 * once the tun field no longer holds the descriptor it was given.
 */
package com.zenvivik.sensing;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import com.zenvivik.sensing.DnsMessage.Question;
import com.zenvivik.sensing.DnsRules.Verdict;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * The DNS filter itself: a {@link VpnService} that routes nothing but DNS (10.111.222.2/32) into
 * this process and answers by {@link DnsRules}. Its tun is disallowed for every exempt app
 * ({@link AppAccess}), so every query those apps send travels the real network.
 */
public final class DnsFilterService extends VpnService {

    /**
     * The tunnel's own address, a /32 so the interface covers a single host.
     */
    private static final String TUN_ADDRESS = "10.111.222.1";
    /**
     * The address apps are told to use for DNS and the only route into the tunnel, so no other
     * traffic enters it.
     */
    private static final String DNS_ADDRESS = "10.111.222.2";
    /** Upstream servers consulted per query before giving up. */
    private static final int UPSTREAM_SERVERS = 2;
    /**
     * Applies to each socket step, so a forwarded query that tries two servers and then a TCP
     * retry can wait several such periods.
     */
    private static final int UPSTREAM_TIMEOUT_MS = 2000;
    /**
     * The current interface, or null while down; volatile because loop compares it from the reader
     * thread to know when to stop.
     */
    private volatile ParcelFileDescriptor tun;
    /**
     * Set by load before establish runs, so the first packets read already see rules; handle reads
     * it once per query.
     */
    private volatile DnsRules rules;
    /**
     * The packages the live tunnel excludes; establish compares against it to skip a rebuild, and
     * only touches it under the service lock.
     */
    private Set<String> excluded = Collections.emptySet();
    /**
     * Eight workers and a queue of 64: with all workers busy and the queue full, a further query
     * is rejected and handle answers it with SERVFAIL.
     */
    private final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(8, 8, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(64));
    private Thread reader;

    public DnsFilterService() {
        // Idle workers time out as well, core ones included.
        pool.allowCoreThreadTimeOut(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shared app state is initialised on every start, including a sticky restart where the
        // intent is null.
        Eden.INSTANCE.init(this);
        String action = intent != null ? intent.getAction() : null;
        // A stop request tears down and returns START_NOT_STICKY so the system does not restart
        // the service.
        if (ACTION_STOP.equals(action)) {
            close();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other start, a null intent included, reloads rules on a new thread; establish makes
        // a repeat harmless when the exemptions are unchanged.
        new Thread(() -> load()).start();
        return START_STICKY;
    }

    /** Fetches the rules and brings the interface up, off the main thread. */
    private void load() {
        DnsRules loaded = DnsFilter.INSTANCE.rules(this);
        // Without rules there is nothing to decide by, so any existing interface is closed and the
        // service stops.
        if (loaded == null) {
            close();
            stopSelf();
            return;
        }
        rules = loaded;
        establish();
    }

    /**
     * Brings up the tunnel with exactly the exempt apps excluded. Idempotent per exclusion set.
     */
    private synchronized void establish() {
        // Keeps insertion order, but the equals check below compares contents only.
        Set<String> exempt = new LinkedHashSet<>();
        for (String pkg : AppAccess.INSTANCE.exempt(this)) {
            // An excluded package that is no longer installed makes addDisallowedApplication throw.
            // Skip what is gone.
            try {
                getPackageManager().getApplicationInfo(pkg, 0);
            } catch (Throwable gone) {
                continue;
            }
            exempt.add(pkg);
        }
        // A live tunnel with the same exemptions needs no rebuild; any change closes the old
        // interface first, which also ends its reader.
        if (tun != null && exempt.equals(excluded)) return;
        close();
        excluded = exempt;
        ParcelFileDescriptor established;
        try {
            // The service's own package is always disallowed, so its upstream sockets, like those
            // of exempt apps, reach the real network instead of the tunnel.
            Builder builder = new Builder()
                    .setSession("Eden DNS filter")
                    .addAddress(TUN_ADDRESS, 32)
                    .addDnsServer(DNS_ADDRESS)
                    .addRoute(DNS_ADDRESS, 32)
                    .addDisallowedApplication(getPackageName());
            for (String pkg : exempt) {
                builder.addDisallowedApplication(pkg);
            }
            // Allowing both families keeps IPv6 traffic of filtered apps flowing; blocking mode
            // makes reads in loop wait for a packet.
            established = builder
                    .allowFamily(OsConstants.AF_INET)
                    .allowFamily(OsConstants.AF_INET6)
                    .setBlocking(true)
                    .setMtu(16 * 1024)
                    .establish();
        } catch (Throwable failure) {
            Log.w("EdenKeeper", "filter establish failed", failure);
            established = null;
        }
        ParcelFileDescriptor started = established;
        // A failed build leaves tun null after the close above, so the filter stays down until the
        // next start.
        if (started == null) return;
        tun = started;
        // Marks the filter as up only once the descriptor is in place; close clears the mark.
        DnsFilter.INSTANCE.setUp$tauri_plugin_eden_sensing_release(true);
        // The reader gets this exact descriptor and compares it with the field to know when it has
        // been replaced.
        Thread thread = new Thread(() -> loop(started), "eden-dns-filter");
        thread.start();
        reader = thread;
        Log.i("EdenKeeper", "dns filter up");
    }

    @Override
    public void onDestroy() {
        close();
        // Stops the workers after the tunnel is gone; the pool takes no more queries afterwards.
        pool.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Android asked this interface to go.
        close();
        DnsFilter filter = DnsFilter.INSTANCE;
        // Rules are read before super.onRevoke, and only when they exist is the revocation logged
        // as tampering.
        boolean ownRules = filter.rules(this) != null;
        super.onRevoke();
        if (ownRules) {
            // The result of takeSlot is logged with the event and, when true, the filter is
            // started again one second later through the application context.
            boolean cedes = filter.takeSlot(this);
            TamperLog.INSTANCE.add(this, "network_bypass",
                    "the DNS filter's VPN was taken away", cedes);
            if (cedes) {
                Eden.INSTANCE.postDelayed(1000L, () -> {
                    filter.kick(getApplicationContext());
                    return Unit.INSTANCE;
                });
            }
        }
    }

    private synchronized void close() {
        ParcelFileDescriptor old = tun;
        if (old == null) return;
        // Clearing the field first ends loop's while condition; closing the descriptor then makes
        // a blocked read fail so loop returns.
        tun = null;
        DnsFilter.INSTANCE.setUp$tauri_plugin_eden_sensing_release(false);
        try {
            old.close();
        } catch (Throwable ignored) {
            // already gone
        }
        Thread thread = reader;
        if (thread != null) thread.interrupt();
        reader = null;
    }

    /**
     * Reads the tunnel and answers DNS queries aimed at the filter address: anything else cannot
     * arrive there (the route is exactly that address) and is dropped without comment.
     */
    private void loop(ParcelFileDescriptor tun) {
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        // 32767 bytes exceeds the 16 KiB MTU, so each read holds a whole packet.
        byte[] buffer = new byte[32767];
        while (this.tun == tun) {
            int length;
            try {
                length = in.read(buffer);
            } catch (Throwable failure) {
                length = -1;
            }
            if (length < 0) return; // interface closed out from under us
            try {
                IpUdp.Datagram datagram = IpUdp.INSTANCE.parse(buffer, length);
                if (datagram == null) continue;
                // Only UDP to port 53 on the filter address is answered; parse yields null for
                // anything it cannot read.
                if (datagram.getDstPort() != 53) continue;
                if (!Arrays.equals(datagram.getDst(), DNS_BYTES)) continue;
                handle(datagram, out);
            } catch (Throwable failure) {
                // One bad packet must not cost the protection.
                Log.w("EdenKeeper", "dropped a packet", failure);
            }
        }
    }

    private void handle(IpUdp.Datagram datagram, FileOutputStream out) {
        // Replies swap the query's addresses and ports, so they come from the filter address, port
        // 53. Payloads over 65507 bytes, the largest UDP payload over IPv4, are not sent. Writes
        // lock on out because the reader and pool workers write concurrently and packets must not
        // interleave.
        Function1<byte[], Unit> reply = payload -> {
            if (payload.length <= DnsMessage.MAX_UDP) {
                byte[] packet = IpUdp.INSTANCE.build(datagram.getDst(), datagram.getSrc(),
                        53, datagram.getSrcPort(), payload);
                synchronized (out) {
                    try {
                        out.write(packet);
                    } catch (Throwable ignored) {
                        // a reply that cannot be written is lost
                    }
                }
            }
            return Unit.INSTANCE;
        };
        // Shorter than the 12-byte DNS header, so no reply at all.
        if (datagram.getPayload().length < DnsMessage.HEADER) return;
        Question question = DnsMessage.INSTANCE.question(datagram.getPayload());
        if (question == null) {
            // Not a query we understand: answer with a refusal.
            byte[] refused = DnsMessage.INSTANCE.refused(datagram.getPayload());
            if (refused != null) reply.invoke(refused);
            return;
        }
        // Captured now, so a reload does not change the verdict for a query already queued.
        DnsRules ruleSet = rules;
        try {
            pool.execute(() -> {
                try {
                    Verdict verdict;
                    // No rules, or no verdict from decide, means pass; decide is handed
                    // EdenNative's category check as a callback.
                    if (ruleSet == null || (verdict = ruleSet.decide(question.getName(),
                            host -> EdenNative.INSTANCE.categoryBlocked(host))) == null) {
                        verdict = Verdict.Pass.INSTANCE;
                    }
                    if (verdict instanceof Verdict.Block) {
                        byte[] nx = DnsMessage.INSTANCE.nxdomain(datagram.getPayload());
                        if (nx != null) reply.invoke(nx);
                    } else if (verdict instanceof Verdict.Rewrite) {
                        byte[] vouched = rewrite(datagram.getPayload(), question,
                                ((Verdict.Rewrite) verdict).getTarget());
                        if (vouched != null) reply.invoke(vouched);
                    } else if (verdict.equals(Verdict.Pass.INSTANCE)) {
                        byte[] answer = forward(datagram.getPayload());
                        if (answer != null) reply.invoke(answer);
                    }
                } catch (Throwable failure) {
                    Log.w("EdenKeeper", "query failed", failure);
                }
            });
        } catch (RejectedExecutionException overloaded) {
            byte[] busy = DnsMessage.INSTANCE.servfail(datagram.getPayload());
            if (busy != null) reply.invoke(busy);
        }
    }

    /**
     * Asks the real network and answers with what it says, rcode and all: up to two of the
     * upstream network's own resolvers are tried until one answers.
     */
    private byte[] forward(byte[] query) {
        Pair<Network, List<InetAddress>> upstream = upstream();
        if (upstream == null) return null;
        Network network = upstream.getFirst();
        // Servers are tried in the network's order; one that errs or times out yields null and the
        // next is asked.
        for (InetAddress server : CollectionsKt.take(upstream.getSecond(), UPSTREAM_SERVERS)) {
            byte[] response = queryDatagram(network, server, query);
            if (response == null) continue;
            // A truncated answer is retried over TCP; the truncated one stands if that fails or
            // would not fit a datagram.
            if (DnsMessage.INSTANCE.truncated(response)) {
                byte[] whole = overTcp(network, server, query);
                return whole != null && whole.length <= DnsMessage.MAX_UDP ? whole : response;
            }
            return response;
        }
        return null;
    }

    /**
     * Resolves the host a rewrite names: one question, upstream, and the addresses of its answer
     * relayed under the original question.
     */
    private byte[] rewrite(byte[] query, Question question, String target) {
        int qtype = question.getType();
        // Only A (1) and AAAA (28) carry addresses; any other type gets an empty NODATA answer.
        if (qtype != DnsMessage.TYPE_A && qtype != DnsMessage.TYPE_AAAA) {
            return DnsMessage.INSTANCE.nodata(query);
        }
        // The query ID, big-endian in the first two bytes: 0x12 0x34 gives 4660, and the fresh
        // question to the target reuses it.
        int id = ((query[0] & 0xff) << 8) | (query[1] & 0xff);
        byte[] upstreamAnswer =
                forward(DnsMessage.INSTANCE.query(id, target, qtype));
        // An upstream that never answered is reported as SERVFAIL.
        if (upstreamAnswer == null) return DnsMessage.INSTANCE.servfail(query);
        List<byte[]> addresses = DnsMessage.INSTANCE.addresses(upstreamAnswer, qtype);
        // The target resolved but has no address of the asked type.
        if (addresses.isEmpty()) return DnsMessage.INSTANCE.nodata(query);
        // The original question is kept and the target's addresses are attached with SAFE_TTL.
        return DnsMessage.INSTANCE.withAddresses(query, qtype, addresses, SAFE_TTL);
    }

    /**
     * A network that can reach the internet and is not this filter's own — not a VPN, or the
     * query would loop into the tunnel it is being answered from — and the DNS servers living on it.
     * A validated network is preferred.
     */
    private Pair<Network, List<InetAddress>> upstream() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity == null) return null;
        List<Triple<Network, List<InetAddress>, Boolean>> usable = new ArrayList<>();
        for (Network network : connectivity.getAllNetworks()) {
            Triple<Network, List<InetAddress>, Boolean> candidate;
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            // A network with no capabilities has gone: skip it and keep looking.
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND))) {
                candidate = null;
            } else {
                LinkProperties link = connectivity.getLinkProperties(network);
                List<InetAddress> dnsServers = link != null ? link.getDnsServers() : null;
                if (dnsServers == null) dnsServers = Collections.emptyList();
                // A network listing no DNS servers cannot answer and is not kept.
                candidate = dnsServers.isEmpty() ? null : new Triple<>(network, dnsServers,
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }
            if (candidate != null) usable.add(candidate);
        }
        if (usable.isEmpty()) return null;
        // The first validated network wins, else the first usable one: with unvalidated Wi-Fi
        // listed before validated mobile data, mobile data is used.
        Triple<Network, List<InetAddress>, Boolean> chosen = usable.stream()
                .filter(c -> c.getThird()).findFirst()
                .orElse(usable.get(0));
        return new Pair<>(chosen.getFirst(), chosen.getSecond());
    }

    private byte[] queryDatagram(Network network, InetAddress server, byte[] query) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Binding to the chosen network sends the query outside the tunnel.
            network.bindSocket(socket);
            socket.setSoTimeout(UPSTREAM_TIMEOUT_MS);
            socket.send(new DatagramPacket(query, query.length, server, 53));
            // Sized to the largest UDP payload so a long answer is not cut; the copy trims it to
            // what arrived.
            byte[] buffer = new byte[DnsMessage.MAX_UDP];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            return Arrays.copyOf(buffer, response.getLength());
        } catch (Throwable failure) {
            return null;
        }
    }

    /** DNS over TCP to the same server, for answers that do not fit one datagram. */
    private byte[] overTcp(Network network, InetAddress server, byte[] query) {
        // Both the connect and each read give up after UPSTREAM_TIMEOUT_MS.
        try (Socket socket = new Socket()) {
            network.bindSocket(socket);
            socket.setSoTimeout(UPSTREAM_TIMEOUT_MS);
            socket.connect(new InetSocketAddress(server, 53), UPSTREAM_TIMEOUT_MS);
            DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
            // DNS over TCP carries a two-byte length in front of the message.
            dout.writeShort(query.length);
            dout.write(query);
            dout.flush();
            DataInputStream din = new DataInputStream(socket.getInputStream());
            // The length prefix is unsigned, up to 65535; readFully waits for all of it or throws,
            // which yields null.
            byte[] response = new byte[din.readUnsignedShort()];
            din.readFully(response);
            return response;
        } catch (Throwable failure) {
            return null;
        }
    }

    /**
     * Handled by onStartCommand to close the tunnel and stop the service.
     */
    public static final String ACTION_STOP = "com.zenvivik.sensing.DNS_STOP";
    /**
     * onStartCommand treats any action other than ACTION_STOP, this one included, as a request to
     * reload rules and re-establish.
     */
    public static final String ACTION_RELOAD = "com.zenvivik.sensing.DNS_RELOAD";

    public static final Companion Companion = new Companion();

    /**
     * The bytes of DNS_ADDRESS, matched against each packet's destination in loop.
     */
    private static final byte[] DNS_BYTES = new byte[] { 10, 111, (byte) 0xde, 2 };
    /** TTL, in seconds, given to rewritten answers. */
    private static final int SAFE_TTL = 300;

    public static final class Companion {
        private Companion() {
        }
    }
}
