/*
 * Server answer to the renewal check: the success and confirm flags.
 */
package cargo.model;

public final class RenewalPossibilityResp {

  public boolean success;
  public boolean confirm;

}
