/*
 * Checks that FormulasEngine.executeExpression evaluates a formula string and writes the result as
 * text in the form the given DataType asks for. The second test also feeds it literals that
 * valueToString builds from a control and its stored value.
 */
package com.solrafen.snappii.formulas;

import static com.solrafen.snappii.formulas.FormulasEngine.executeExpression;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.values.SValue;

import org.junit.Test;

public class FormulasEngineTest {
    @Test
    public void operatorsBindAsUsualAndTheResultIsWrittenForItsType() {
        // Multiplication binds before addition: 3 * 4 = 12, then adding 2 gives 14.
        assertEquals("14", executeExpression("2 + 3 * 4", DataType.NUMBER));
        assertEquals("-8", executeExpression("-(2 + 2) * 2", DataType.NUMBER));
        assertEquals("2.5", executeExpression("10 / 4", DataType.NUMBER));
        // The same 2.5 written as CURRENCY gets two decimals.
        assertEquals("2.50", executeExpression("10 / 4", DataType.CURRENCY));
        // This reads as (1 = 3... i.e. 3 = 3) AND NOT false, OR 1 / 0. The left side is already
        // true, so the division by zero, which alone gives empty text, does not spoil the result.
        assertEquals("true", executeExpression("7 % 4 = 3 AND NOT 2 >= 3 OR 1 / 0", DataType.BOOLEAN));
        assertEquals("true", executeExpression("\"10\" = 10.0 AND \"abc\" < \"abd\"", DataType.BOOLEAN));
        // Only the chosen branch counts: the false condition skips 1 / 0, and "" + 5 yields 5.
        assertEquals("5", executeExpression("IF(1 > 2, 1 / 0, \"\" + 5)", DataType.NUMBER));
        // & binds looser than +, so 1 + 2 becomes 3 before it is joined to the text.
        assertEquals("Total: 3", executeExpression("\"Total: \" & 1 + 2", DataType.TEXT));
        // Once the left side is text, + joins from left to right: 'a' + 1 is "a1", then "a12".
        assertEquals("a12", executeExpression("'a' + 1 + 2", DataType.TEXT));
    }

    @Test
    public void whatCannotBeComputedGivesEmptyText() {
        // Division by zero, arithmetic on text, an unknown <...> reference, text where a number is
        // asked for, and an unclosed bracket each give empty text rather than an error.
        assertEquals("", executeExpression("1 / 0", DataType.NUMBER));
        assertEquals("", executeExpression("\"abc\" * 2", DataType.NUMBER));
        assertEquals("", executeExpression("<Missing> + 1", DataType.NUMBER));
        assertEquals("", executeExpression("\"text\"", DataType.NUMBER));
        assertEquals("", executeExpression("(2 + 3", DataType.NUMBER));

        TextInput text = new Gson().fromJson("{id: 'in', dataType: 'TEXT'}", TextInput.class);
        SValue quoted = new SValue("in");
        quoted.setTextValue("say \"hi\"");
        // valueToString writes a text value as a literal that keeps its inner double quotes when
        // it is read back.
        assertEquals("say \"hi\"!", executeExpression(FormulasEngine.valueToString(text, quoted) + " & '!'", DataType.TEXT));
        TextInput number = new Gson().fromJson("{id: 'in', dataType: 'NUMBER'}", TextInput.class);
        // An unset NUMBER value becomes a literal that adds as zero, so 0 + 3 stays 3.
        assertEquals("3", executeExpression(FormulasEngine.valueToString(number, new SValue("in")) + " + 3", DataType.NUMBER));
    }
}
