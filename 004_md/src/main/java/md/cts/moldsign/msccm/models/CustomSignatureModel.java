package md.cts.moldsign.msccm.models;

import java.util.Collections;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import md.cts.moldsign.transferobjects.models.XAdES.XAdESSignatureModel;

/**
 * Signature tree of one XAdES file: the hidden root holds the top-level signatures, and each
 * signature's children are its counter-signatures. The nodes are the signature models themselves.
 */
public class CustomSignatureModel implements TreeModel {

    /**
     * A String sentinel compared by identity in children and isLeaf, so an equal String is not
     * taken as the root.
     */
    private final Object root = "signatures";
    /**
     * May be null, which is treated as no top-level signatures.
     */
    private List<XAdESSignatureModel> signatures;

    public List<XAdESSignatureModel> getSignatures() {
        return signatures;
    }

    public void setSignatures(List<XAdESSignatureModel> signatures) {
        this.signatures = signatures;
    }

    /**
     * The signature that child counter-signs, or null for a top-level signature or no child.
     */
    public XAdESSignatureModel getParent(XAdESSignatureModel child) {
        if (child == null || signatures == null) {
            return null;
        }

        return findParent(signatures, null, child);
    }

    /**
     * Depth-first, matching by identity, so an equal but distinct model is not found. Null means
     * either top-level or not found.
     */
    private XAdESSignatureModel findParent(List<XAdESSignatureModel> list, XAdESSignatureModel parent, XAdESSignatureModel child) {
        for (XAdESSignatureModel signature : list) {
            if (signature == child) {
                return parent;
            }

            if (signature.getCounterSignatures() != null) {
                XAdESSignatureModel found = findParent(signature.getCounterSignatures(), signature, child);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    private List<XAdESSignatureModel> children(Object parent) {
        List<XAdESSignatureModel> list = null;

        if (parent == root) {
            list = signatures;
        } else if (parent instanceof XAdESSignatureModel) {
            list = ((XAdESSignatureModel) parent).getCounterSignatures();
        }

        // Leaves and unknown nodes get an empty list, so their child count is 0 and indexOf gives
        // -1.
        return list != null ? list : Collections.<XAdESSignatureModel>emptyList();
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // An index out of range throws from List.get.
        return children(parent).get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return children(parent).size();
    }

    @Override
    public boolean isLeaf(Object node) {
        // The root is never a leaf, even with no signatures.
        return node != root && children(node).isEmpty();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // indexOf matches with equals, unlike findParent's identity check.
        return children(parent).indexOf(child);
    }

    /**
     * The tree is not editable.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    /**
     * The model never changes after it is set on the tree (a reload sets a new model), so no events
     * are sent.
     */
    @Override
    public void addTreeModelListener(TreeModelListener l) {
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
    }
}
