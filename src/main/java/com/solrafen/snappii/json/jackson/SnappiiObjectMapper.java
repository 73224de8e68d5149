/*
 * A lazily created, shared Jackson ObjectMapper set up to bind JSON straight to fields.
 * getInstance uses double-checked locking on a volatile field, so racing threads still build only
 * one instance. The private constructor means this is the only way to obtain one.
 */
package com.solrafen.snappii.json.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class SnappiiObjectMapper extends ObjectMapper {
    private static volatile SnappiiObjectMapper commonInstance = null;

    public static SnappiiObjectMapper getInstance(){
        if(commonInstance == null){
            synchronized (SnappiiObjectMapper.class) {
                if(commonInstance == null) {
                    commonInstance = new SnappiiObjectMapper();
                }
            }
        }
        return commonInstance;
    }

    private SnappiiObjectMapper(){
        super();

        // The custom deserializer is registered for both the boxed and the primitive boolean type,
        // since Jackson looks each up separately.
        SimpleModule module = new SimpleModule("SnappiiForm",
                new Version(1, 0, 0, null, null, null));
        module.addDeserializer(Boolean.class, new BooleanDeserializer());
        module.addDeserializer(Boolean.TYPE, new BooleanDeserializer());
        registerModule(module);
        enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        // Getters, setters and creators are ignored during detection, and fields of any visibility
        // are used instead, so JSON names follow field names.
        setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        disable(MapperFeature.INFER_PROPERTY_MUTATORS);
        // Unknown JSON properties are skipped on input, and null fields are left out of output.
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
