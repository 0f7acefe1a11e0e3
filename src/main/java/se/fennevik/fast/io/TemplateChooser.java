package se.fennevik.fast.io;

/**
 * TemplateChooser chooses the template to use for reading or writing a
 * message (object).
 */
public interface TemplateChooser {
    /**
     * Chooses a template among the given choices.
     *
     * @param choices
     *            the available template choices
     * @param parent
     *            the message object
     * @return the chosen template info
     */
    public TemplateInfo chooseTemplate(TemplatesChoice choices, Object parent);
}
