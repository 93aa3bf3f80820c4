/*
 * Reuses the pc104 key table unchanged and reports only a different name.
 */
package nn.pp.rckbd;

public class KbdLayout_mac extends KbdLayout_pc104 {
    public String getName() {
        return "Mac";
    }
}
