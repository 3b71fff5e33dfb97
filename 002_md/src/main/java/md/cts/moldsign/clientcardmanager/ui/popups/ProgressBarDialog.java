/*
 * A modal progress window that drives one SwingWorker. Showing the dialog registers it as the
 * worker's listener and starts the worker. After that, the "progress", "currentOperation" and
 * "state" property changes update the bar, the label and title, and finally report the outcome.
 * When the worker finishes, its ProgressBarModel is shown in a message box and the dialog detaches
 * and disposes itself.
 */
package md.cts.moldsign.clientcardmanager.ui.popups;

import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import md.cts.moldsign.clientcardmanager.models.ProgressBarModel;
import md.melvebex.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressBarDialog extends JDialog implements PropertyChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(ProgressBarDialog.class);
    /**
     * Started only from onDialogShow, so nothing runs until setVisible(true).
     */
    private final SwingWorker<ProgressBarModel, String> worker;
    private JLabel lblCurrentOperation;
    private JProgressBar progressBar;

    public ProgressBarDialog(SwingWorker<ProgressBarModel, String> worker) {
        // The dialog has no owner frame and is modal, so the caller's setVisible(true) blocks
        // until this dialog disposes itself.
        super((Frame) null, true);
        initComponents();
        // The bar stays indeterminate until the first "progress" event; a worker that never calls
        // setProgress leaves it animating throughout.
        progressBar.setIndeterminate(true);
        this.worker = worker;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // SwingWorker delivers these events on the event thread, so the components can be updated
        // directly. The value lies in 0 to 100, the range setProgress accepts.
        if ("progress".equals(evt.getPropertyName())) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setIndeterminate(false);
            progressBar.setValue(progress);
        }
        if ("currentOperation".equals(evt.getPropertyName())) {
            // The same text goes to the label and to the window title.
            String message = (String) evt.getNewValue();
            lblCurrentOperation.setText(message);
            setTitle(message);
        }
        if ("state".equals(evt.getPropertyName())) {
            @SuppressWarnings("unchecked")
            SwingWorker<ProgressBarModel, String> source = (SwingWorker<ProgressBarModel, String>) evt.getSource();
            // A cancelled worker is also done, but get() would throw CancellationException, so it
            // is left to the isCancelled branch below.
            if (source.isDone() && !source.isCancelled()) {
                ProgressBarModel result;
                try {
                    // get does not block because the worker is done. An exception thrown by
                    // doInBackground surfaces as ExecutionException and is only logged, so no
                    // message box appears for it.
                    result = source.get();
                    // A null result closes the dialog with no message.
                    if (result != null) {
                        JOptionPane.showMessageDialog(this, result.getMessage(), result.getMessage(), result.getMessageType());
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    logger.error("", ex);
                }
                // Removing the listener before dispose stops any later events from this worker
                // from reaching a closed dialog.
                source.removePropertyChangeListener(this);
                dispose();
            }
            if (source.isCancelled()) {
                // The text here is fixed English, not taken from the translations bundle.
                JOptionPane.showMessageDialog(this, "Operation canceled", "The operation was canceled", JOptionPane.ERROR_MESSAGE);
                source.removePropertyChangeListener(this);
                dispose();
            }
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        progressBar = new JProgressBar();
        lblCurrentOperation = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(Resource.getImage("/applogo.png"));
        // The work starts on componentShown rather than in the constructor, so events begin only
        // once the dialog is on screen.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                onDialogShow(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
                    .addComponent(lblCurrentOperation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(25, Short.MAX_VALUE)
                .addComponent(lblCurrentOperation)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void onDialogShow(ComponentEvent evt) {//GEN-FIRST:event_onDialogShow
        // The listener is added before execute so that the first events, including the change to
        // the STARTED state, are not missed.
        this.worker.addPropertyChangeListener(this);
        this.worker.execute();
    }//GEN-LAST:event_onDialogShow

}
