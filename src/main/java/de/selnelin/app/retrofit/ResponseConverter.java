/*
 * Converts Retrofit request and response bodies with Persistence's shared Jackson ObjectMapper.
 * Responses are read fully as UTF-8. String targets get the raw text, other types are parsed into
 * the requested type, and each non-Void result goes to Persistence.store before being returned.
 * Outgoing objects become UTF-8 JSON, with User, Route and Group narrowed by a property filter
 * registered as "objectFilter".
 */
package de.selnelin.app.retrofit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import de.selnelin.app.model.Persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

import brimebex.Group;
import brimebex.Route;
import brimebex.User;

public class ResponseConverter implements Converter {

    @Override
    public Object fromBody(final TypedInput typedInput, Type type) throws ConversionException {
        // constructType keeps generic parameters, so List<Hotspot> and Route[] map to full Jackson
        // types and not just the raw class.
        JavaType javaType = Persistence.getObjectMapper().getTypeFactory().constructType(type);

        try {
            Class<?> clazz = javaType.getRawClass();
            // For Void the body is never read, and null is returned without anything being stored.
            if (!clazz.equals(Void.class)) {
                InputStream is = typedInput.in();
                // Bytes are gathered first and decoded once, so a character split between two
                // reads stays whole.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int n;
                while ((n = is.read(b)) != -1) {
                    out.write(b, 0, n);
                }
                is.close();
                String value = out.toString("UTF-8");

                Object result = value;
                // String targets need no JSON: a plain OK body comes back as the text "OK".
                if (!clazz.equals(String.class)) {
                    result = Persistence.getObjectMapper().readValue(value, javaType);
                }

                // Strings reach store as well as parsed objects.
                Persistence.store(result);
                return result;
            }
            return null;
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object o) {
        try {
            // A String is sent as its own text, not as a quoted JSON literal.
            String value = o.toString();
            if (!(o instanceof String)) {

                if (o instanceof User) {
                    value = toJsonKeeping(o, "id", "img_l", "img_s", "email", "name", "temporary");
                } else if (o instanceof Route) {
                    value = toJsonExcluding(o, "hotspots", "questions");
                } else if (o instanceof Group) {
                    value = toJsonExcluding(o, "route");
                } else {
                    value = Persistence.getObjectMapper().writeValueAsString(o);
                }
            }

            // The content type always claims JSON, even for raw strings.
            return new TypedByteArray("application/json; charset=utf-8", value.getBytes("utf-8"));
        } catch (JsonProcessingException e) {
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch cannot be reached.
            throw new AssertionError(e);
        }
    }

    private String toJsonKeeping(final Object o, String... properties) throws JsonProcessingException {
        // filterOutAllExcept keeps only the named properties, while serializeAllExcept below drops
        // only the named ones.
        SimpleBeanPropertyFilter beanPropertyFilter = SimpleBeanPropertyFilter.filterOutAllExcept(properties);
        return toJsonFiltered(o, beanPropertyFilter);
    }

    private String toJsonExcluding(final Object o, String... properties) throws JsonProcessingException {
        SimpleBeanPropertyFilter beanPropertyFilter = SimpleBeanPropertyFilter.serializeAllExcept(properties);
        return toJsonFiltered(o, beanPropertyFilter);
    }

    private String toJsonFiltered(final Object o, SimpleBeanPropertyFilter beanPropertyFilter) throws JsonProcessingException {
        SimpleFilterProvider simpleFilterProvider = new SimpleFilterProvider();
        // Jackson applies this filter only to types annotated with a matching @JsonFilter id;
        // other types serialize unfiltered.
        simpleFilterProvider.addFilter("objectFilter", beanPropertyFilter);
        return Persistence.getObjectMapper()
                .writer(simpleFilterProvider)
                .writeValueAsString(o);
    }
}
