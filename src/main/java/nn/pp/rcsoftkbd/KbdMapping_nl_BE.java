package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * The Dutch (Belgium) keyboard prints the labels of the French (Belgium) one.
 */
public class KbdMapping_nl_BE extends KbdMapping_fr_BE {
  
  public Locale getLocale() {
    // The only override; the implicit super() builds every label from fr_BE.
    return new Locale("nl", "BE");
  }
}
