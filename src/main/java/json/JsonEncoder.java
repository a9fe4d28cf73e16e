package json;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

/**
 * Writes objects as JSON. A field is named by its {@link JsonKey} when it has one, otherwise by its
 * Java name; static fields are left out. {@link #GSON} reads JSON under the same names.
 */
public class JsonEncoder {
    private static final FieldNamingStrategy KEY_NAMES = new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            JsonKey key = f.getAnnotation(JsonKey.class);
            return key != null ? key.value() : f.getName();
        }
    };

    public static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(KEY_NAMES).create();

    public String encode(Object value) {
        return GSON.toJson(value);
    }
}
