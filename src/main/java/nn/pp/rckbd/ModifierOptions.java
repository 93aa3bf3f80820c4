/*
 * Pairs a held modifier's key definition with the source that pressed it.
 */
package nn.pp.rckbd;

class ModifierOptions
{
	ModifierOptions(KeyDef kd, Boolean source)
	{
		keydef=kd;
		this.source=source;
	}
	public KeyDef keydef;
	public Boolean source;
}
