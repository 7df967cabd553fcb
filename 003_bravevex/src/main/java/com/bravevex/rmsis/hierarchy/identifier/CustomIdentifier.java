/*
 * Expands an identifier template by replacing %KEY% tokens, where KEY is an IdentifierKey name.
 * The project key is fixed at construction. Requirement id, unique id, hierarchical number and
 * sequential version are rewritten into a shared map on every getIdentifier call, so one instance
 * holds per-call state.
 */
package com.bravevex.rmsis.hierarchy.identifier;

import com.bravevex.rmsis.hierarchy.ParentChild;
import com.bravevex.rmsis.hierarchy.identifier.base.IdentifierKey;
import com.bravevex.rmsis.model.Requirement;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CustomIdentifier {
    private final Map<String, String> tokens;
    private Pattern pattern;
    private final String template;
    public CustomIdentifier(
            final String projectKey,
            final String template
    ) {
        this.tokens = new HashMap<>();
        this.template = template;

        init(projectKey);
    }

    private void init(final String projectKey) {
        tokens.put(IdentifierKey.PK.toString(), projectKey);
        // Joining the enum names yields the pattern %(PK|RSID|RPID|RHID|RVER)%, with the key name
        // captured in group 1. Text such as %OTHER% is not matched and stays literal.
        pattern = Pattern.compile(new StringBuilder("%(")
                .append(StringUtils.join(IdentifierKey.values(), "|"))
                .append(")%").toString());
    }

    public String getIdentifier(final Requirement requirement, final ParentChild parentChild) {
        tokenize(requirement, parentChild);
        StringBuffer stringBuffer = new StringBuffer();
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            // Example: template %PK%-%RHID% with key ABC and hierarchical 1.2 gives ABC-1.2.
            // appendReplacement reads a $ or backslash in a value as a group reference or an
            // escape.
            matcher.appendReplacement(stringBuffer, tokens.get(matcher.group(1)));
        }
        matcher.appendTail(stringBuffer);
        return stringBuffer.toString();
    }

    private void tokenize(final Requirement requirement, final ParentChild parentChild) {
        tokens.put(IdentifierKey.RSID.toString(), requirement.getId().toString());
        tokens.put(IdentifierKey.RPID.toString(), requirement.getUniqueId().toString());
        tokens.put(IdentifierKey.RHID.toString(), parentChild.getHierarchical());
        tokens.put(IdentifierKey.RVER.toString(), requirement.getSequentialVersion().toString());
    }
}
