package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Finnish (Finland) keyboard prints the labels of the Swedish (Sweden) one.
 */
public class KbdMapping_fi_FI extends KbdMapping_sv_SE {
  
  /**
   * The only override; the implicit super() fills every label from sv_SE.
   */
  public Locale getLocale() {
    return new Locale("fi", "FI");
  }
}
