package nn.pp.rc;

import java.io.IOException;

public class Test {

    /**
     * Starts the console application as a separate process, for the host in the first argument
     * (the address named here by default). An IOException from starting it is ignored.
     */
    public static void main(String[] args) {
        String host = args.length > 0 ? args[0] : "192.168.10.237";
        try {
            Runtime.getRuntime().exec("java -jar RemoteConsoleApplication.jar " + host + " USERNAME PASSWORD");
        } catch (IOException ex) {
        }
    }
}
