package app.stub;

import formfield.FormFieldBase;

public final class FormFieldStubB extends FormFieldBase {

    public FormFieldStubB() {
        // Always throws NullPointerException, so this class is never instantiated.
        throw null;
    }

}
