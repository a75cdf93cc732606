/*
 * Drives the personal-info screen end to end. It starts the screen with a signed-in account and
 * checks that the name is prefilled from it. It then checks that an unset birthday or a blank name
 * blocks saving with a field error. Last, it checks that a valid save uploads name and birthday,
 * stores them locally and opens the main screen.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

public class PersonalInfoActivityTest extends AppTest {

    @Test
    public void personalInfoIsSentStoredAndLeadsToMain() throws Exception {
        PersonalInfoActivity info = start(PersonalInfoActivity.class, new Intent().putExtra("google_account", account("Ivy")));
        EditText name = info.findViewById(R.id.name_editText);
        EditText birthday = info.findViewById(R.id.birthday_editText);
        assertEquals("Ivy", name.getText().toString());

        // Saving before any birthday is picked must flag the birthday field.
        click(info.findViewById(R.id.save_button));
        assertEquals(info.getString(R.string.empty_field_text), birthday.getError());
        click(birthday);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePickerDialog months are zero-based, so month index 6 is shown as 07 in the field.
        picker.updateDate(1992, 6, 8);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("1992-07-08", birthday.getText().toString());
        // A lone space must still count as an empty name.
        name.setText(" ");
        click(info.findViewById(R.id.save_button));
        assertEquals(info.getString(R.string.empty_field_text), name.getError());
        // Neither failed save may start another screen.
        assertNull(next());

        name.setText("Ivy Lee");
        click(info.findViewById(R.id.save_button));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // The server keeps the name under a capitalised key and the birthday under a lowercase
        // one.
        assertEquals("Ivy Lee", server.user(uuid, "Name"));
        assertEquals("1992-07-08", server.user(uuid, "birthday"));
        // Locally the user id, the mail address of the account, the name and the birthday are all
        // kept.
        assertEquals(uuid, prefs().getString("PREF_UNIQUE_ID", null));
        assertEquals("ivy@mail.example", prefs().getString("email", null));
        assertEquals("Ivy Lee", prefs().getString("name", null));
        assertEquals("1992-07-08", prefs().getString("birthday", null));
    }
}
