/*
 * Hands out keyboard layouts, key translators and mappings by creating objects of classes whose
 * names are built from a base class name plus layout and locale suffixes. Each object found is
 * cached in one of three tables, so every later caller with the same key gets that same object. If
 * a class is missing, the lookup retries with shorter names by dropping trailing underscore parts,
 * so a country-specific request can resolve to a language-level or layout-independent class. Three
 * vectors, filled once in the constructor of the single instance that getInstance returns, list
 * the layout names and locales offered to callers.
 */
package nn.pp.rckbd;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class KbdFactory {

    private static KbdFactory instance = null;
    private static final boolean debug = false;

    public static final String LAYOUT_CLASS =
        "nn.pp.rckbd.KbdLayout";
    public static final String TRANSLATOR_CLASS =
        "nn.pp.rckbd.KeyTranslator";
    public static final String MAPPING_CLASS =
        "nn.pp.rcsoftkbd.KbdMapping";

    /**
     * Caches keyed by the lookup string. A lookup that finds no class stores nothing, so it is
     * tried again on every call.
     */
    private Hashtable i_layouts = new Hashtable();
    private Hashtable i_mappings = new Hashtable();
    private Hashtable i_trans = new Hashtable();

    private Vector p_layouts = new Vector();
    private Vector p_mappings;
    private Vector p_trans;

    public static URL applet_codebase;

    public static KbdFactory getInstance() {
        if (null == instance) instance = new KbdFactory();
        return instance;
    }

    protected KbdFactory() {
        p_layouts.addElement("pc104");
        p_layouts.addElement("pc109");
        p_layouts.addElement("Mac" );

        p_mappings = new Vector();
        p_mappings.addElement(Locale.US);
        p_mappings.addElement(Locale.UK);
        p_mappings.addElement(Locale.GERMANY);
        p_mappings.addElement(new Locale("de", "CH"));
        p_mappings.addElement(Locale.FRANCE);
        p_mappings.addElement(Locale.ITALY);
        p_mappings.addElement(Locale.JAPAN);
        p_mappings.addElement(new Locale("es", "ES"));  // ES mapping exists, but no translator
        p_mappings.addElement(new Locale("pt", "PT"));  // PT mapping exists, but no translator
        p_mappings.addElement(new Locale("iw", "IL"));  // IL             "
        p_mappings.addElement(new Locale("ru", "RU"));  // RU             "
        p_mappings.addElement(new Locale("fi", "FI"));
        p_mappings.addElement(new Locale("sv", "SE"));
        p_mappings.addElement(new Locale("no", "NO"));
        p_mappings.addElement(new Locale("da", "DK"));
        p_mappings.addElement(new Locale("fr", "BE"));
        p_mappings.addElement(new Locale("nl", "BE"));

        // locales offered for key translators
        p_trans = new Vector();
        p_trans.addElement(Locale.US);
        p_trans.addElement(Locale.GERMANY);
        p_trans.addElement(new Locale("de", "CH"));
        p_trans.addElement(Locale.FRANCE);
        p_trans.addElement(Locale.JAPAN);
        p_trans.addElement(new Locale("fr", "CH"));
        p_trans.addElement(Locale.UK);
        p_trans.addElement(new Locale("sv", "SE"));
        p_trans.addElement(new Locale("no", "NO"));
        p_trans.addElement(new Locale("fr", "BE"));
        p_trans.addElement(new Locale("nl", "BE"));
    }

    /**
     * Ignores argument..
     */
    protected KbdFactory(String[] ignore) {
        this();
    }

    public KbdLayout getKbdLayout(String layout) {
        // getKbdLayout("pc104") tries nn.pp.rckbd.KbdLayout_pc104 and then the abstract
        // nn.pp.rckbd.KbdLayout, which cannot be instantiated, so in that case null is returned.
        return (KbdLayout) 
            getResource(i_layouts, LAYOUT_CLASS, layout);
    }

    public Object[] getKbdLayoutNames() {
        return toArray(p_layouts);
    }

    public Object getKbdMapping(String layout, Locale mapping) {
        // Locale.toString turns Locale("de","CH") into de_CH, which is the suffix used in class
        // names.
        return getLayoutResource(i_mappings, MAPPING_CLASS, layout, mapping.toString());
    }

    public Object[] getKbdMappingNames() {
        return toArray(p_mappings);
    }

    public KeyTranslator getKeyTranslator(String layout, Locale trans) {
        return (KeyTranslator) 
            getLayoutResource(i_trans, TRANSLATOR_CLASS, layout, trans.toString());
    }

    public Object[] getKbdTranslatorNames() {
        return toArray(p_trans);
    }

    public SoftKbd getSoftKbd(KeyEventHandler keh, Locale mapping, String boardname, boolean interactive) {
	SoftKbd kbd = null;

	try {
	    // The implementation is loaded by name at run time; any failure, in loading or in init, is
	    // printed and null is returned.
	    kbd = (SoftKbd) Class.forName("nn.pp.rcsoftkbd.SoftKbdImpl").newInstance();
	    kbd.init(keh, mapping, boardname, interactive);
	} catch (Exception e) {
	    System.err.println(" KbdFactory: ERROR: getSoftKbd: "+e);
	    kbd = null;
            e.printStackTrace();
	} 

	return kbd;
    }

    // private stuff
    
    private Object getLayoutResource(Hashtable h, String classbase, String layout, String name) {
        // For layout pc104 and locale de_CH the key is pc104_de_CH. The first class tried is the
        // base name with pc104_de_CH appended with no separator, after which loadResource drops
        // _CH and then _de.
        String s = layout+"_"+name;
        Object r = h.get(s);
        if (null == r) {
          if (null == (r = loadResource(classbase + s))) 
            r = getResource(h, classbase, name);
          if (null != r) h.put(s, r);
        }
        return r;
    }

    private Object getResource(Hashtable h, String classbase, String name) {
        Object r = h.get(name);
        if (null == r) {
            r = loadResource(classbase + "_" + name);
            if (null != r) h.put(name, r);
        }
        return r;
    }
 
    // falls back to less specific class names by cutting off "_" suffixes
    private Object loadResource(String name) {
        Object o = null;
        try {
            o=Class.forName(name).newInstance();
        } catch (Exception e) {
            // A missing class, an abstract class and a failing constructor all end up here. The
            // name is cut at its last underscore and tried again, and once no underscore remains
            // after position 0 the result stays null.
            int i = name.lastIndexOf('_');
            if (i>0) o = loadResource(name.substring(0, i));
        }
        return o;
    }

    private Object[] toArray(Vector v) {
        // Builds a new array on each call, so a caller that changes it leaves the offered lists
        // untouched.
        Object[] os = new Object[v.size()];
        for (int i=0;i<v.size();i++) os[i] = v.elementAt(i);
        return os;
    }
}
