package se.fennevik.fast.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.fennevik.fast.application.AppType;

/**
 * TemplatesChoice holds the templates to choose from for an AppType. See
 * {@link TemplateChooser#chooseTemplate(TemplatesChoice,Object)}.
 *
 */
public final class TemplatesChoice {
    private final List<TemplateInfo> choices;
    private final Map<String, TemplateInfo> choiceByName;
    private final AppType appType;

    TemplatesChoice(AppType appType, Map<String, TemplateInfo> choiceByName) {
        if (appType == null) {
            throw new NullPointerException("appType");
        }
        this.appType = appType;

        if (choiceByName == null) {
            throw new NullPointerException("choiceByName");
        }
        // The map is kept as given, not copied, so name lookups see any later changes to it.
        this.choiceByName = choiceByName;
        // Index order is the map's value iteration order at construction. Later map changes reach
        // neither getChoice(int) nor size().
        this.choices = Collections.unmodifiableList(
                new ArrayList<>(choiceByName.values()));
    }

    /**
     * Returns the AppType of this choice.
     */
    public final AppType getAppType() {
        return this.appType;
    }

    /**
     * Returns the choice at the given index.
     *
     * @see #getChoice(String)
     */
    public final TemplateInfo getChoice(int index) throws IndexOutOfBoundsException{
        // Valid indexes run from 0 to size() - 1. Any other index throws
        // IndexOutOfBoundsException.
        return choices.get(index);
    }

    /**
     * Returns the choice for the given template name or <code>null</code>
     * if no such choice exists in this <code>TemplatesChoice</code> instance.
     */
    public final TemplateInfo getChoice(String templateName) {
        return choiceByName.get(templateName);
    }

    /**
     * Returns the number of choices provided in this <code>TemplatesChoice</code>.
     */
    public final int size() {
        return choices.size();
    }
}
