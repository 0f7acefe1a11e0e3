/*
 * Holds an unmodifiable copy of a template list plus an optional dictionary name, and rejects
 * duplicate template names at construction. normalize pushes that dictionary name into each
 * template and returns a new instance with no dictionary name.
 */
package se.fennevik.fast.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Templates {
	/*--- Construction ---*/

	public Templates(final List<Template> templates, final String dictionaryName) {
		// Copying keeps later changes to the caller's list out of this object.
		this.templates = Collections.unmodifiableList(new ArrayList<Template>(templates));
		this.dictionaryName = dictionaryName;

		// Validate unique template names.
		final Set<String> templateNames = new HashSet<String>();
		for (final Template template : this.templates) {
			// HashSet.add returns false for a name already seen, so even a second null name is
			// rejected.
			if (!templateNames.add(template.getName())) {
				throw new IllegalArgumentException("Duplicate template name: " + template.getName());
			}
		}
	}


	/*--- Accessors ---*/

	public String getDictionaryName() {
		return dictionaryName;
	}

	public List<Template> getTemplates() {
		return templates;
	}


	// Normalization

	public Templates normalize() {
		final ArrayList<Template> newTemplates = new ArrayList<Template>(templates.size());
		for (final Template t : templates) {
			newTemplates.add(t.normalize(dictionaryName));
		}

		// The name now lives inside the normalized templates, so null is passed here. Construction
		// re-runs the duplicate-name check.
		return new Templates(newTemplates, null);
	}



	/*--- Basics ---*/

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();

		str.append("Templates[");
		str.append("dictionaryName=").append(dictionaryName);
		str.append("templates=[");
		boolean first = true;
		for (final Template template : templates) {
			if (first) {
				first = false;
			} else {
				str.append(",");
			}
			str.append(template);
		}
		str.append("]");
		str.append("]");

		return str.toString();
	}


	/*--- Fields ---*/

	private final List<Template> templates;
	private final String dictionaryName;
}
