package nn.pp.rc;

import java.io.IOException;

public class Test {

    /**
     * Starts the console application as a separate process. An IOException from starting it is
     * ignored.
     */
    public static void main(String[] args) {
        try {
            Runtime.getRuntime().exec("java -jar RemoteConsoleApplication.jar 192.168.10.237 USERNAME PASSWORD");
        } catch (IOException ex) {
        }
    }
}
