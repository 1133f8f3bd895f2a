// Stand-in for the platform's servers: starts the stand-in server alone for manual runs.
package standin;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }
}
