/*
 * Abstract base that gives each keyboard layout a name and a key-definition table.
 */
package nn.pp.rckbd;

public abstract class KbdLayout {
    public abstract String getName();
    public abstract KeyDef[] getKeyDefs();
}
