package app.stub;

import formfield.FormFieldBase;

public final class FormFieldStubA extends FormFieldBase {
    public FormFieldStubA() {
        // Always throws NullPointerException, so this class is never instantiated.
        throw null;
    }
}
