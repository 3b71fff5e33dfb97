/*
 * Server answer to the declaration check: per id, a confirm flag.
 */
package cargo.model;

import java.util.List;

public final class CheckDeclarationSubjectResp {

  public List<Org> checklist;

  public static final class Org {
    public long id;
    public boolean confirm;
  }

}
