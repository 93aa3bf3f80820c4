/*
 * Translates message ids through a resource bundle named Lang_<lang>, loaded as a class. An id is
 * returned unchanged when no catalog is loaded, when the key is missing, or when its value is
 * null.
 */
package nn.pp.rc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class T {

  static ResourceBundle langCatalog = null;

  public void T(){};

  public static String gettext(ResourceBundle catalog, String msgid){

    if (catalog == null) {
      return msgid;
    }

    try {
      // The cast expects string values; getObject throws MissingResourceException for an absent
      // key, and that case falls through to return msgid.
      String result = (String)catalog.getObject(msgid);

      if (result == null)
        return msgid;

      return result;

    } catch (MissingResourceException e) {
    }

    return msgid;
  }

  public static String __(String msgid)
  {
    return( T.gettext( T.langCatalog, msgid ) );
  }

  /**
   * Returns the id untranslated, so a string can be marked without being looked up now.
   */
  public static String N_(String msgid)
  {
    return msgid;
  }

  public static void loadCatalog( String lang )
  {
    ResourceBundle catalog = null;

    String className = "nn.pp.rc.Lang_" + lang;
    try {
      // The class must be a ResourceBundle with a public no-argument constructor. If it fails,
      // catalog stays null, so the old catalog is replaced and __ later returns ids as they are.
      catalog = (ResourceBundle)Class.forName(className).newInstance();
      }
    catch (Exception e) {
      // The error text is translated with the catalog that is still current, before it is
      // replaced.
      System.out.println("Translator: " + __("could not load language class:") +
          " " + className );
      e.printStackTrace();
    }
    T.langCatalog = catalog;
  }

}
