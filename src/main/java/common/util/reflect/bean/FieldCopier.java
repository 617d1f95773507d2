package common.util.reflect.bean;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies every public instance field of src into the field of the same name and type of dest.
 */
public class FieldCopier {
    public static void copyFields(Object dest, Object src) throws IllegalAccessException {
        for (Field from : src.getClass().getFields()) {
            if (Modifier.isStatic(from.getModifiers())) continue;
            try {
                Field to = dest.getClass().getField(from.getName());
                if (!Modifier.isStatic(to.getModifiers()) && to.getType().isAssignableFrom(from.getType())) {
                    to.set(dest, from.get(src));
                }
            } catch (NoSuchFieldException e) {
                // dest has no field of that name
            }
        }
    }
}
