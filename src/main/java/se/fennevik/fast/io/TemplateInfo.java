package se.fennevik.fast.io;

import se.fennevik.fast.template.Template;

public final class TemplateInfo {
    private Template template;
    private InstructionContext.TemplateInstruction templateInstruction;
    /**
     * Fixed and non-null. Template, instruction and tid are filled in later through the
     * package-private setters and may stay null.
     */
    private final String name;
    private Long tid;

    /**
     * @param name the original name of the template
     */
    TemplateInfo(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name;
    }

    /**
     * Returns the template or <code>null</code>.
     */
    public final Template getTemplate() {
        return template;
    }

    final void setTemplate(Template template) {
        this.template = template;
    }

    final InstructionContext.TemplateInstruction getTemplateInstructions() {
        return templateInstruction;
    }

    final void setTemplateInstruction(
            InstructionContext.TemplateInstruction templateInstruction) {
        this.templateInstruction = templateInstruction;
    }

    /**
     * Returns the template identifier or <code>null</code>.
     */
    public final Long getTid() {
        return tid;
    }

    final void setTid(Long tid) {
        this.tid = tid;
    }

    /**
     * Returns the <em>original name</em> of the template.
     */
    public final String getName() {
        return name;
    }

    /**
     * Empty means neither a template nor a tid is set. The template instruction is not considered.
     */
    final boolean isEmpty() {
        return template == null && tid == null;
    }
}
