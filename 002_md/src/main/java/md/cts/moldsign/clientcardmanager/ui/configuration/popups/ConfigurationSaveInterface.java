package md.cts.moldsign.clientcardmanager.ui.configuration.popups;

/**
 * A tab of the options dialog that stores its values when OK is pressed.
 */
public interface ConfigurationSaveInterface {

    /**
     * Writes this tab's current choices to its properties.
     */
    void onSaveConfiguration();
}
