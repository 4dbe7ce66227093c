/*
 * A serializable list of choices with a lookup that tells whether any choice has exactly the given
 * code.
 */
package au.com.welriza.android.setup.wizard.model;

import java.util.ArrayList;

public class ChoiceList extends ArrayList<Choice> {
  private static final long serialVersionUID = 1L;

  public boolean containsCode(String code) {
    for (Choice choice : this) {
      if (choice.getCode().equals(code))
        return true;
    }
    return false;
  }
}
