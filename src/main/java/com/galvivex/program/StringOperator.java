/*
 * Implements a string condition operator. It is loaded from an XML element whose tag names the
 * operation and whose text is the operand, evaluated against an input string, and written back as
 * XML. Loading checks that operations needing an operand have one and that regex operands compile.
 * Evaluation first substitutes context variables into the operand and then applies the operation.
 * Regex matches are delegated to StatementResult, so capture groups become variables named after
 * the statement number.
 */
package com.galvivex.program;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class StringOperator implements IConditionOperator {
    private static final long serialVersionUID = -4992913562566981361L;

    public enum StringOperatorType {Matches, DoesnotMatch, Contains, DoesnotContain, isEmpty, Equals, NotEquals;

        /**
         * Compares the tag with the constant names ignoring case, so "contains" yields Contains;
         * an unknown tag returns null.
         */
        public static StringOperatorType getFromXMLTag(String tag) {
            for (StringOperatorType value : StringOperatorType.values()) {
                if (!tag.equalsIgnoreCase(value.name())) continue;
                return value;
            }
            return null;
        }
    }

    private StringOperatorType operator;
    private String operand;
    private boolean ignoreCase;

    public static IConditionOperator loadFromXML(Element elem) throws Exception {
        StringOperator s = new StringOperator();

        s.operator = StringOperatorType.getFromXMLTag(elem.getTagName());
        // An unknown tag makes this method return null instead of throwing.
        if (s.operator == null) return null;

        s.operand = XMLUtil.getText(elem);
        // isEmpty, Equals and NotEquals accept a missing operand; every other operator requires
        // one.
        if (s.operand == null && s.operator != StringOperatorType.isEmpty && s.operator !=  StringOperatorType.Equals && s.operator !=  StringOperatorType.NotEquals) {
            throw new Exception("Operand value not given for operator: " + s.operator.name());
        }

        s.ignoreCase = XMLUtil.getAttributeAsBoolean(elem, "ignoreCase", false);

        // The pattern is compiled here only to reject a bad regex at load time. The compiled
        // result is discarded, and evaluate builds the pattern again after variable substitution.
        if (s.operator == StringOperatorType.Matches || s.operator == StringOperatorType.DoesnotMatch) {
            try {
                if (s.ignoreCase) {
                    Pattern.compile(s.operand, Pattern.CASE_INSENSITIVE);
                } else {
                    Pattern.compile(s.operand);
                }
            } catch (Exception ex) {
                throw new Exception("Illegal regular expression: " + s.operand + "." + ex.getMessage());
            }

        }

        return s;
    }

    public StatementResult evaluate(String input, IContext context, String statementNumber) throws Exception {
        String realInput = input;
        // Variables are substituted on every evaluation, so the effective operand can change
        // between calls.
        String realOperand = context.substituteVariables(this.operand);

        Pattern pattern;
        switch (this.operator) {
            case Matches: {
                // A null input is treated as unmatched for both Matches and DoesnotMatch.
                if (realInput == null) return new StatementResult(false, input, null);
                pattern = Utils.getRegexpPattern(realOperand, ignoreCase);
                // A find anywhere in the input counts as a match, and groups 1..n become
                // variables. For example, the pattern (\d+) on "port 42" for statement 3 gives
                // matched with 3.1=42.
                return StatementResult.getFromRegexpMatch(pattern.matcher(realInput), true, input, statementNumber);
            }
            case DoesnotMatch: {
                if (realInput == null) return new StatementResult(false, input, null);
                pattern = Utils.getRegexpPattern(realOperand, ignoreCase);
                // Passing false inverts the outcome: a found match yields unmatched, and no match
                // yields matched with no variables.
                return StatementResult
                        .getFromRegexpMatch(pattern.matcher(realInput), false, input, statementNumber);
            }
            case Contains: {
                boolean result = false;
                // A null input contains nothing, so Contains stays false here and DoesnotContain
                // stays true below.
                if (realInput != null) {
                    if (ignoreCase){
                        // Case-insensitive containment lowercases both the input and the operand
                        // before comparing.
                        result = realInput.toLowerCase().contains(realOperand.toLowerCase());
                    }else {
                    result = realInput.contains(realOperand);
                    }
                }
                return new StatementResult(result, input, null);
            }
            case DoesnotContain: {
                boolean result = true;
                if (realInput != null){
                    if (ignoreCase){
                        result = !realInput.toLowerCase().contains(realOperand.toLowerCase());
                    }else {
                        result = !realInput.contains(realOperand);
                    }
                }
                return new StatementResult(result, input, null);
            }
            case Equals: {
                boolean result = true;
                if( realInput != null){
                    if(ignoreCase){
                        result = realInput.equalsIgnoreCase(realOperand);
                    }else {
                        result = realInput.equals(realOperand);
                    }
                }else{
                   // For a null input, Equals holds only when the operand is null or empty, so
                   // absent input behaves like "". For example, operand "" gives true and operand
                   // "up" gives false.
                   if(realOperand != null && realOperand.length()!=0){
                       result =false;
                   }else{
                       result = true;
                   }
                } 
                return new StatementResult(result, input, null);
            }
            case NotEquals:{
                boolean result = true;
                if( realInput != null){
                    if(ignoreCase){
                        result = !realInput.equalsIgnoreCase(realOperand);
                    }else{
                       result = !realInput.equals(realOperand);
                    }
                }else{
                   // This mirrors Equals: a null input is unequal only when the operand has
                   // content.
                   if(realOperand !=null && realOperand.length() !=0){
                       result = true;
                   }else{
                       result = false;
                   }
                } 
                return new StatementResult(result, input, null);
            }
            case isEmpty:
                // isEmpty ignores the operand and holds for both null and zero-length input.
                return new StatementResult(realInput == null || realInput.isEmpty(), input, null);
        }

        throw new Exception("Unknown operator " + this.operator);
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();

        sb.append("<Operation>\n");
        // The operator's enum name becomes the element tag, which getFromXMLTag reads back when
        // the XML is loaded again.
        sb.append("<" + this.operator.name() + " ignoreCase=\"" + this.ignoreCase + "\">");
        // A null or empty operand is written as empty element text.
        sb.append((this.operand != null && !this.operand.isEmpty()) ? XMLUtil.escape(this.operand) : "");
        sb.append("</" + this.operator.name() + ">\n");
        sb.append("</Operation>\n");

        return sb.toString();
    }
}
