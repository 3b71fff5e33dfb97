/*
 * Builds the declaration check request. It holds one Subject per certificate in the given map,
 * pairing the map key as id with that certificate's organization, in the map's iteration order.
 */
package cargo.model;

import cargo.DartCertificate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the renewal server which certificate owners (organizations) have a valid declaration.
 */
public final class CheckDeclarationSubjectReq {

  public List<Subject> checklist = new ArrayList<>();

  public CheckDeclarationSubjectReq(Map<Long, DartCertificate> certList) {
    for (Map.Entry<Long, DartCertificate> entry : certList.entrySet()) {
      // A null map value makes getOrganization throw a NullPointerException.
      checklist.add(new Subject(entry.getKey(), entry.getValue().getOrganization()));
    }
  }

  public static final class Subject {
    public long id;
    public String organization;

    public Subject(long id, String organization) {
      this.id = id;
      this.organization = organization;
    }
  }

}
