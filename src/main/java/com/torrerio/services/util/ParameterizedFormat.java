/*
 * Builds strings from templates whose placeholders, such as {name}, are filled by named
 * parameters, then expands one bracketed range such as [profit:130,140] into a comma-joined list
 * of key:value pairs. simplePlaceHolderFormat splits the template into literal and placeholder
 * parts once. The constructor records where each placeholder sits. Each format call fills those
 * slots on a copy, so one instance can be reused for many parameter sets.
 */
package com.torrerio.services.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ParameterizedFormat {

    /**
     * Template parts in order; slots that held placeholders are null here and are filled only in
     * the per-call copies made by resolveParts.
     */
    private Part[] parts;
    /**
     * Position and parameter name of each placeholder, in template order; the same name can appear
     * at several positions.
     */
    private ParameterizedPartIndex[] partIndexes;
    /**
     * Lazily built, read-only set of the distinct placeholder names.
     */
    private Set<String> parameterNames;
    private int partCount;

    public ParameterizedFormat(Part[] parts) {
        this.parts = Arrays.copyOf(parts, parts.length);
        partCount = this.parts.length;
        List<ParameterizedPartIndex> partList = new LinkedList<>();
        for (int i = 0; i < partCount; i++) {
            if (this.parts[i] instanceof ParameterPartPlaceHolder) {
                partList.add(new ParameterizedPartIndex(i, this.parts[i].getValue()));
                // The slot is emptied here and refilled on a copy by resolveParts from
                // partIndexes, so every placeholder position must be recorded in the list above.
                this.parts[i] = null;
            }
        }
        this.partIndexes = partList.toArray(new ParameterizedPartIndex[partList.size()]);
    }

    /**
     * Fills the placeholders, joins all parts in order, then expands a range; a parameter whose
     * value is null is appended by StringBuilder as the text "null".
     */
    public String format(Parameter[] parameters) {
        Part[] parts = resolveParts(parameters);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < partCount; i++) {
            stringBuilder.append(parts[i].getValue());
        }
        String result = stringBuilder.toString();
        return expandRangePlaceholders(result);
    }

    /**
     * 替换范围参数，例如studyArea:{[profit:130,140,150,160,170]}
     */
    private String expandRangePlaceholders(String parameter){
        // Only the first '[' and the first ']' are used, so at most one range is expanded per
        // call. Example: "a[profit:130,140]b" gives key "profit" and values 130 and 140, built as
        // ",profit:130,profit:140"; the leading comma is dropped, giving
        // "aprofit:130,profit:140b".
        int leftBracket = parameter.indexOf('[');
        int rightBracket = parameter.indexOf(']');
        if(leftBracket == -1 || rightBracket == -1){
            return parameter;
        }
        String[] s = parameter.substring(leftBracket + 1,rightBracket).split(":");
        // Content with no colon, or with more than one, is not treated as a range and the text
        // comes back unchanged.
        if(s.length == 2){
            String key = s[0];
            String[] values = s[1].split(",");
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i< values.length; i++){
                stringBuffer.append(",").append(key).append(":").append(values[i]);
            }
            // String.replace swaps every occurrence of the same bracketed text, not only the first
            // one.
            return parameter.replace(parameter.substring(leftBracket,rightBracket+1), stringBuffer.substring(1));
        }
        return parameter;
    }

    public Set<String> getParameterNames() {
        // Names are collected on the first call; a placeholder used several times yields one
        // entry.
        if (parameterNames == null) {
            Set<String> parameterNames = new HashSet<String>();
            for (ParameterizedPartIndex partIndex : this.partIndexes) {
                parameterNames.add(partIndex.name);
            }

            this.parameterNames = Collections.unmodifiableSet(parameterNames);
        }
        return this.parameterNames;
    }

    public static ParameterizedFormat simplePlaceHolderFormat(String interpolatableString) {
        return simplePlaceHolderFormat(interpolatableString, '{', '}');
    }

    /**
     * Scans left to right: text before each left tag becomes a literal, and the text up to the
     * next right tag becomes a placeholder name. Example: "a{x}b" yields literal "a", placeholder
     * "x", literal "b". Empty braces "{}" are dropped, and a left tag with no right tag after it
     * keeps the rest as literal text. Tags do not nest: "{a{b}" yields the name "a{b".
     */
    public static ParameterizedFormat simplePlaceHolderFormat(String interpolatableString, char leftTag, char rightTag) {
        List<Part> parts = new LinkedList<>();
        String stringLeft = interpolatableString;
        while (stringLeft.length() != 0) {
            int splitIndex = StringUtils.indexOf(stringLeft, leftTag);
            if (splitIndex == -1) {
                parts.add(new LiteralPart(stringLeft));
                break;
            }

            int rightBracketIndex = StringUtils.indexOf(stringLeft, rightTag, splitIndex);
            if (rightBracketIndex == -1) {
                parts.add(new LiteralPart(stringLeft));
                break;
            }

            // Skips an empty literal when a tag begins the remaining text.
            if (splitIndex != 0) {
                parts.add(new LiteralPart(StringUtils.substring(stringLeft, 0, splitIndex)));
            }

            String parameterName = StringUtils.substring(stringLeft, splitIndex + 1, rightBracketIndex);
            if (StringUtils.isNoneEmpty(parameterName)) {
                parts.add(new ParameterPartPlaceHolder(parameterName));
            }

            stringLeft = stringLeft.substring(rightBracketIndex + 1);
        }
        return new ParameterizedFormat(parts.toArray(new Part[parts.size()]));
    }

    private Part[] resolveParts(Parameter[] parameters) {
        // If two parameters share a name, the later one in the array wins; parameters that no
        // placeholder uses are ignored.
        Map<String, Parameter> parameterMap = new HashMap<String, Parameter>(parameters.length);
        for (Parameter parameter : parameters) {
            parameterMap.put(parameter.getName(), parameter);
        }

        // Works on a copy so the stored parts array keeps its empty slots and repeated format
        // calls do not see each other's values.
        Part[] sparts = Arrays.copyOf(this.parts, this.parts.length);
        for (ParameterizedPartIndex partIndex : this.partIndexes) {
            Parameter parameter = parameterMap.get(partIndex.name);
            if (parameter == null) {
                // Every placeholder needs a matching parameter; one missing name fails the whole
                // call.
                throw new IllegalArgumentException(partIndex.name + " expected!");
            }
            sparts[partIndex.index] = new ParameterPart(parameter);
        }
        return sparts;
    }

    private static class ParameterizedPartIndex {
        private String name;
        private int index;

        ParameterizedPartIndex(int index, String name) {
            this.index = index;
            this.name = name;
        }
    }

    public static interface Parameter {
        String getName();

        String getValue();
    }

    /**
     * 简单的key/value实现
     */
    public static class SimpleParameter implements ParameterizedFormat.Parameter {
        private String name;
        private String value;

        public SimpleParameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getValue() {
            return this.value;
        }
    }

    /**
     * Supplies only the name; subclasses decide how getValue produces the value.
     */
    public static abstract class AbstractParameter implements Parameter {
        private String name;

        public AbstractParameter(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return this.name;
        }
    }

    public static interface Part {
        String getValue();
    }

    public static class LiteralPart implements Part {
        private String value;

        LiteralPart(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * Marks a placeholder; its value is the parameter name, and the constructor tells it apart
     * from plain literals by this type.
     */
    public static class ParameterPartPlaceHolder extends LiteralPart {
        ParameterPartPlaceHolder(String value) {
            super(value);
        }
    }

    /**
     * Reads the parameter's value each time getValue is called, not when the part is built.
     */
    private static class ParameterPart implements Part {
        private ParameterizedFormat.Parameter parameter;

        ParameterPart(ParameterizedFormat.Parameter parameter) {
            this.parameter = parameter;
        }

        @Override
        public String getValue() {
            return parameter.getValue();
        }
    }
}
