/*
 * Builds small signature trees and checks that CustomSignatureModel exposes them through
 * tree-model methods. The list given to setSignatures hangs under the root, and each signature's
 * counter-signatures hang under that signature. Both tests use the same shape: s1 with
 * counter-signature c1, which has its own counter-signature c2, and s2 with none.
 */
package md.cts.moldsign.msccm.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;

import org.junit.jupiter.api.Test;

/**
 * The signature tree: top-level signatures under the hidden root, counter-signatures under the
 * signature they sign.
 */
class CustomSignatureModelTest {

    /**
     * Leaves the counter-signature list unset when none are given, so leaves such as s2 and c2
     * also cover a list that was never set.
     */
    private static XAdESSignatureModel signature(String id, XAdESSignatureModel... counterSignatures) {
        final XAdESSignatureModel s = new XAdESSignatureModel();
        s.setId(id);
        if (counterSignatures.length > 0) {
            s.setCounterSignatures(Arrays.asList(counterSignatures));
        }
        return s;
    }

    @Test
    void treeOfSignaturesAndCounterSignatures() {
        final XAdESSignatureModel nested = signature("c2");
        final XAdESSignatureModel counter = signature("c1", nested);
        final XAdESSignatureModel first = signature("s1", counter);
        final XAdESSignatureModel second = signature("s2");
        final CustomSignatureModel model = new CustomSignatureModel();
        model.setSignatures(Arrays.asList(first, second));
        final Object root = model.getRoot();

        // The root holds s1 and s2 in list order, so s2 is child index 1.
        assertEquals(2, model.getChildCount(root));
        assertSame(second, model.getChild(root, 1));
        assertEquals(1, model.getIndexOfChild(root, second));
        // c2 is reached through c1, which shows nesting goes deeper than one level.
        assertSame(nested, model.getChild(counter, 0));
        assertFalse(model.isLeaf(first));
        // s2 has no counter-signatures, so it is a leaf with zero children.
        assertTrue(model.isLeaf(second));
        assertEquals(0, model.getChildCount(second));
        assertFalse(model.isLeaf(root));
    }

    @Test
    void parentIsTheCounterSignedSignature() {
        final XAdESSignatureModel nested = signature("c2");
        final XAdESSignatureModel counter = signature("c1", nested);
        final XAdESSignatureModel first = signature("s1", counter);
        final XAdESSignatureModel second = signature("s2");
        final CustomSignatureModel model = new CustomSignatureModel();
        model.setSignatures(Arrays.asList(first, second));

        assertSame(first, model.getParent(counter));
        assertSame(counter, model.getParent(nested));
        // A top-level signature reports a null parent rather than the root; null and a signature
        // outside the tree also give null.
        assertNull(model.getParent(second));
        assertNull(model.getParent(null));
        assertNull(model.getParent(signature("other")));
    }
}
