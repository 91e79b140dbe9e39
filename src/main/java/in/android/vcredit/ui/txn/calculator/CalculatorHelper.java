/*
 * Edits and evaluates the text of a simple calculator one key at a time. applyKey takes the
 * current expression and a key label (digits, ".", "+", "-", "X", "C" or "=") and returns the new
 * expression, refusing keys that would give a malformed number or two operators in a row. evaluate
 * turns an expression into a double with two stacks, multiplying before adding and subtracting.
 * Both depend on the static currentInput, the number after the last operator, which applyKey
 * updates on each key and setCurrentInput overwrites; it is shared by every caller in the process.
 */
package in.android.vcredit.ui.txn.calculator;

import android.text.TextUtils;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.CrashReporter;

import java.util.ArrayDeque;
import java.util.StringTokenizer;

public class CalculatorHelper {
    // Number currently being typed after the last operator
    private static String currentInput = "";

    public static String applyKey(String input, String key) {
        StringBuilder inputBuilder = new StringBuilder();
        inputBuilder.append(!TextUtils.isEmpty(input) ? input : "");

        int inputLength = inputBuilder.length();

        switch (key) {
            // If the expression ends in an operator or ".", the last character is replaced only
            // when currentInput is a valid number, so "5." with "+" becomes "5+". Otherwise the
            // operator is appended to a non-empty expression when currentInput is empty or valid.
            // As a result an empty expression never starts with an operator, and "5+" followed by
            // "-" stays "5+" because currentInput is empty by then.
            case "+":
                if (endsWithOperator(input, true)) {
                    if (isValidNumber(currentInput)) {
                        inputBuilder.replace(inputLength - 1, inputLength, key);
                        currentInput = "";
                    }
                } else if (!TextUtils.isEmpty(input)) {
                    if (TextUtils.isEmpty(currentInput)) {
                        inputBuilder.append(key);
                        currentInput = "";
                    } else if (isValidNumber(currentInput)) {
                        inputBuilder.append(key);
                        currentInput = "";
                    }
                }
                break;
            // Same rules as "+".
            case "-":
                if (endsWithOperator(input, true)) {
                    if (isValidNumber(currentInput)) {
                        inputBuilder.replace(inputLength - 1, inputLength, key);
                        currentInput = "";
                    }
                } else if (!TextUtils.isEmpty(input)) {
                    if (TextUtils.isEmpty(currentInput)) {
                        inputBuilder.append(key);
                        currentInput = "";
                    } else if (isValidNumber(currentInput)) {
                        inputBuilder.append(key);
                        currentInput = "";
                    }
                }
                break;
            // Same rules as "+".
            case "X":
                if (endsWithOperator(input, true)) {
                    if (isValidNumber(currentInput)) {
                        inputBuilder.replace(inputLength - 1, inputLength, key);
                        currentInput = "";
                    }
                } else if (!TextUtils.isEmpty(input)) {
                    if (TextUtils.isEmpty(currentInput)) {
                        inputBuilder.append(key);
                        currentInput = "";
                    } else if (isValidNumber(currentInput)) {
                        inputBuilder.append(key);
                        currentInput = "";
                    }

                }
                break;
            // Deletes the last character, then rebuilds currentInput: empty when the expression
            // now ends in an operator, otherwise the text after the last X, + or -. For example,
            // "12+34" becomes "12+3" with currentInput "3", and "7" becomes "" with currentInput
            // "" because splitting an empty string yields one empty token.
            case "C":
                if (!TextUtils.isEmpty(input)) {
                    inputBuilder.replace(inputLength - 1, inputLength, "");
                    if (endsWithOperator(inputBuilder.toString(), false)) {
                        currentInput = "";
                    } else {
                        String[] tokens = inputBuilder.toString().split("[X|+|-]");
                        if (tokens != null && tokens.length > 0)
                            currentInput = tokens[tokens.length - 1];
                        else currentInput = "";
                    }
                }
                break;
            // evaluate returns -1 on any failure, so every negative outcome clears the expression.
            // "2+3X4" becomes "14", which is also the new currentInput, while "3-5" (giving -2)
            // empties both.
            case "=":
                double result = evaluate(inputBuilder.toString());
                if (result >= 0) {
                    currentInput = AmountFormatter.toPlainString(result, false);
                    inputBuilder = new StringBuilder(currentInput);
                } else {
                    inputBuilder = new StringBuilder();
                    currentInput = "";
                }
                break;
            // A point is accepted only when the amount-decimals setting is above zero and the
            // current number has none yet. It may also start a number: "5+" followed by "." gives
            // "5+." with currentInput ".".
            case ".":
                if (SettingsCache.getInstance().getAmountDecimals() > 0 && (TextUtils.isEmpty(currentInput) || !currentInput.contains("."))) {
                    inputBuilder.append(key);
                    currentInput = currentInput.concat(key);
                }
                break;
            // Digit keys. A lone "0" (or "+") as currentInput is replaced instead of extended, so
            // "12+0" followed by "5" gives "12+5" and leading zeros never pile up. Once the number
            // has a ".", digits are added only while the fraction is shorter than the decimals
            // setting, so with 2 decimals "1.25" ignores a further "3".
            default:
                if (TextUtils.isEmpty(currentInput)) {
                    inputBuilder.append(key);
                    currentInput = currentInput.concat(key);
                } else if (currentInput.matches("[0+]")) {
                    inputBuilder.replace(inputLength - 1, inputLength, key);
                    currentInput = key;
                } else if (currentInput.contains(".")) {
                    int separatorIndex = currentInput.lastIndexOf(".");
                    String decimalPart = currentInput.substring(separatorIndex + 1);
                    if (SettingsCache.getInstance().getAmountDecimals() > decimalPart.length()) {
                        inputBuilder.append(key);
                        currentInput = currentInput.concat(key);
                    }
                } else {
                    inputBuilder.append(key);
                    currentInput = currentInput.concat(key);
                }

                break;
        }


        return inputBuilder.toString();
    }

    /**
     * Valid means non-empty, not the single character "0" or "+" (the regex is a one-character
     * class), not a lone ".", and parseable as a double. By these rules "5." and "0.0" are both
     * valid.
     */
    private static boolean isValidNumber(String value) {

        boolean isValid = !TextUtils.isEmpty(value)
                && !value.matches("[0+]")
                && !value.equalsIgnoreCase(".");
        if (isValid) {
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                return false;
            }

        }

        return isValid;

    }

    /**
     * Overwrites the shared number state; use it whenever the expression is replaced outside
     * applyKey, so that the operator and digit rules check the right number.
     */
    public static void setCurrentInput(String text) {
        currentInput = text;
    }

    /**
     * Looks only at the last character; with checkSeparator a trailing "." also counts. A null or
     * empty input gives false.
     */
    private static boolean endsWithOperator(String input, boolean checkSeparator) {
        if (TextUtils.isEmpty(input)) return false;
        String lastChar = String.valueOf(input.charAt(input.length() - 1));
        return lastChar.equals("+") || lastChar.equals("-") || lastChar.equals("X") || (checkSeparator && lastChar.equals("."));
    }

    /**
     * Cleans up the input, then evaluates it. A trailing "." is removed before a trailing
     * operator, so "5+." is evaluated as "5". Empty input gives 0.
     */
    public static double evaluate(String input) {
        input = input.replaceAll("\\s+", "");

        if (TextUtils.isEmpty(input)) {
            return 0d;
        }

        //if input ends with .(separator), then remove it
        if (String.valueOf(input.charAt(input.length() - 1)).equalsIgnoreCase(".")) {
            input = input.substring(0, input.length() - 1);
        }
        //if input ends with +, - or X, then remove it
        if (endsWithOperator(input, false)) {
            input = input.substring(0, input.length() - 1);
        }

        // Before an operator is pushed, every stacked operator of equal or higher precedence is
        // applied first. This keeps "8-3-2" left-associative (8-3=5, then 5-2=3) and holds back
        // the "+" in "2+3X4" until 3X4=12 is done, giving 14.
        ArrayDeque<Double> operandStack = new ArrayDeque<>(input.length());
        ArrayDeque<String> operatorStack = new ArrayDeque<>(input.length());
        // Because delimiters are returned as tokens, each X, + and - becomes its own token between
        // the number tokens.
        StringTokenizer tokenizer = new StringTokenizer(input, "X+-", true);

        try {
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();

                // Number tokens are made of digits and dots only; a token such as "1.2.3" passes
                // this test but fails parseDouble and ends up in the catch block.
                if (token.matches("[0-9.]+")) {
                    operandStack.push(Double.parseDouble(token));
                } else {
                    while (!operatorStack.isEmpty() && operatorPrecedence(operatorStack.peek()) >= operatorPrecedence(token)) {
                        double operand2 = operandStack.pop();
                        String operator = operatorStack.pop();
                        double operand1 = operandStack.pop();
                        double result = applyOperator(operand1, operand2, operator);
                        operandStack.push(result);
                    }
                    operatorStack.push(token);
                }
            }

            while (!operatorStack.isEmpty()) {
                double operand2 = operandStack.pop();
                String operator = operatorStack.pop();
                double operand1 = operandStack.pop();
                double result = applyOperator(operand1, operand2, operator);
                operandStack.push(result);
            }

            return operandStack.peek();
        } catch (Exception e) {
            CrashReporter.recordException(e);
            return -1;
        }


    }

    /**
     * "+" and "-" rank 1, "X" and "/" rank 2, and anything else ranks 0.
     */
    private static int operatorPrecedence(String operator) {
        int precedence = 0;
        if (operator.equals("+") || operator.equals("-"))
            precedence = 1;
        else if (operator.equals("X") || operator.equals("/"))
            precedence = 2;

        return precedence;
    }

    /**
     * An unrecognised operator yields 0.
     */
    private static double applyOperator(double operand1, double operand2, String operator) {
        switch (operator) {
            case "+":
                return operand1 + operand2;
            case "-":
                return operand1 - operand2;
            case "X":
                return operand1 * operand2;
            case "/":
                return operand1 / operand2;
            default:
                return 0;
        }
    }

}
