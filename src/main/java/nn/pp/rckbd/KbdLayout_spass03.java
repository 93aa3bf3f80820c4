/*
 * Layout named Spass03 whose key table is an empty array, so callers get no keys.
 */
package nn.pp.rckbd;

public class KbdLayout_spass03 extends KbdLayout {
    private static KeyDef[] kd = {};

    public KeyDef[] getKeyDefs() {
        return kd;
    }

    public String getName() {
        return "Spass03";
    }
}
