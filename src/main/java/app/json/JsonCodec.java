/*
 * Converts Java objects to and from JSON through one shared, lenient Jackson mapper that the
 * constructor configures, and uses the same mapper for type conversion and deep copies. Each read,
 * convert or copy path swaps the thread's context class loader for the target type's loader and
 * restores it in a finally block. String reads go through readString, and byte reads go through
 * readBytes into readStream. Parse and mapping failures surface as the checked CodecException,
 * thrown undeclared via SneakyThrows. ignoreUnknownProperties mutates the shared mapper, so it
 * affects every later call on this codec.
 */
package app.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.TokenBuffer;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import app.codec.ByteSequence;
import java.io.ByteArrayInputStream;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Jackson-based JSON codec. Checked exceptions raised while reading are rethrown without being declared.
 */
public class JsonCodec
{
    /**
     * Shared by every method; the constructor makes it a DeepCopyMapper, which deepCopyWithLoader
     * relies on when it casts it.
     */
    public final ObjectMapper mapper;

    public JsonCodec()
    {
        this.mapper = new DeepCopyMapper();
        // Reading is lenient: comments, unquoted or single-quoted names, leading zeros, arbitrary
        // backslash escapes and NaN or Infinity style numbers are all accepted.
        this.mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        this.mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        this.mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        this.mapper.configure(JsonParser.Feature.ALLOW_NUMERIC_LEADING_ZEROS, true);
        this.mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        this.mapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);
        // Dates and date-valued map keys are written as numeric timestamps.
        this.mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, true);
        this.mapper.configure(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS, true);
        // Null map entries and null properties are left out, so a null field does not appear in
        // the written JSON at all.
        this.mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        final SimpleModule byteArrayMod = new SimpleModule("ByteArrayModule");
        // ByteSequence is written as a binary value, which in JSON text becomes a base64 string.
        byteArrayMod.addSerializer(ByteSequence.class, new JsonSerializer<ByteSequence>() {
            @Override
            public final void serialize(ByteSequence o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeBinary(o.toByteArray());
            }
        });
        byteArrayMod.addDeserializer(ByteSequence.class, new JsonDeserializer<ByteSequence>() {
            @Override
            public final ByteSequence deserialize(JsonParser parser, DeserializationContext deserializationContext) throws IOException {
                // Decodes with the context's base64 variant; a null binary value becomes a null
                // ByteSequence rather than an empty one.
                final byte[] binaryValue = parser.getBinaryValue(deserializationContext.getBase64Variant());
                return binaryValue == null ? null : new ByteSequence(binaryValue);
            }
        });
        this.mapper.registerModule(byteArrayMod);
        this.mapper.registerModule(new GuavaModule());
    }

    /**
     * Changes the shared mapper in place, so every later read ignores unknown JSON properties;
     * returns this for chaining.
     */
    public final JsonCodec ignoreUnknownProperties() {
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return this;
    }

    /**
     * Any serialization failure is rethrown unchecked, wrapped in RuntimeException.
     */
    public final byte[] toBytes(Object o) {
        try {
            return this.mapper.writeValueAsBytes(o);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final String toJson(Object o) {
        try {
            return this.mapper.writeValueAsString(o);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces exactly the same text as toJson.
     */
    public final String toJsLiteral(Object o) {
        return this.toJson(o);
    }

    /**
     * Will automatically close the passed-in Stream.
     */
    @SneakyThrows
    private <K> K readStream(final InputStream is, final ClassLoader loader, final JavaType type) {
        // A null stream yields null without touching the class loader.
        if (is != null) {
            final ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
            // The context loader is switched so that class lookups made through it during the read
            // use the caller's loader; the finally restores the previous loader even when reading
            // fails.
            Thread.currentThread().setContextClassLoader(loader);
            try {
                return this.mapper.readValue(is, type);
            }
            catch (JsonParseException | JsonMappingException e) {
                // Parse and mapping errors become CodecException, thrown undeclared; other
                // IOExceptions propagate unchanged.
                throw new CodecException(e);
            }
            finally {
                Thread.currentThread().setContextClassLoader(threadLoader);
            }
        }
        return null;
    }

    public <K> K parseString(final String value, final ClassLoader loader, final Type type) {
        // Turns any reflective Type, including parameterized ones, into a JavaType, so a target
        // such as a List of beans keeps its element type.
        return this.readString(value, loader, TypeFactory.defaultInstance().constructType(type));
    }

    @SneakyThrows
    private <K> K readBytes(final byte[] data, final ClassLoader loader, final JavaType type) {
        K value = null;
        // Null data gives null; empty data is still handed to the reader.
        if (data != null) {
            try (final ByteArrayInputStream in = new ByteArrayInputStream(data)) {
                try {
                    value = this.readStream(in, loader, type);
                }
                catch (Exception e) {
                    // Any exception from readStream, including a CodecException it already threw,
                    // is wrapped in a CodecException.
                    throw new CodecException(e);
                }
            }
        }
        return value;
    }

    public final <K> K fromBytes(final byte[] value, final Class<K> cls) {
        // Uses the target class's own loader, so a class from another loader is resolved there.
        return this.readBytes(value, cls.getClassLoader(), TypeFactory.defaultInstance().constructType(cls));
    }

    /**
     * Will automatically close the passed-in Stream
     */
    public final <K> K fromStream(final InputStream is, final Class<K> cls) {
        return this.readStream(is, cls.getClassLoader(), TypeFactory.defaultInstance().constructType(cls));
    }

    @SneakyThrows
    private <K> K readString(String value, final ClassLoader loader, final JavaType type) {
        K result = null;
        // Both null and the empty string return null without reaching the parser.
        if (value != null && value.length() != 0) {
            final ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader);
            try {
                result = this.mapper.readValue(value, type);
            }
            catch (JsonParseException | JsonMappingException e) {
                throw new CodecException(e);
            }
            finally {
                Thread.currentThread().setContextClassLoader(threadLoader);
            }
            return result;
        }
        return result;
    }

    public final <K> K toPlainObject(final Object o) {
        // Converts through Object, so a bean comes back in Jackson's generic form: maps for
        // objects, lists for arrays and boxed scalars.
        return (K)this.mapper.convertValue(o, Object.class);
    }

    public final <K> K convert(Object value, final Class<K> cls) {
        if (value == null) {
            return null;
        }
        // A value already of the target class is returned as is, not copied, so the caller shares
        // it.
        if (cls.isInstance(value)) {
            return (K)value;
        }
        final ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cls.getClassLoader());
        try {
            value = this.mapper.convertValue(value, cls);
        }
        finally {
            Thread.currentThread().setContextClassLoader(threadLoader);
        }
        return (K)value;
    }

    public final <K> K convertType(Object obj, final Type type) {
        if (obj == null) {
            return null;
        }
        // Non-class types, such as parameterized ones, are converted with the current context
        // loader left in place.
        if (!(type instanceof Class)) {
            return (K)this.mapper.convertValue(obj, TypeFactory.defaultInstance().constructType(type));
        }
        final Class cls = (Class)type;
        final ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cls.getClassLoader());
        try {
            obj = this.mapper.convertValue(obj, TypeFactory.defaultInstance().constructType(cls));
        }
        finally {
            Thread.currentThread().setContextClassLoader(threadLoader);
        }
        return (K)obj;
    }

    public final <M, K extends M> M deepCopy(final K original) {
        if (original == null) {
            return null;
        }
        // The copy uses the loader of original's runtime class.
        return this.<M, K>deepCopyWithLoader(original, original.getClass().getClassLoader());
    }

    private <M, K extends M> M deepCopyWithLoader(final K original, final ClassLoader loader) {
        final ClassLoader threadLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // The cast holds because the constructor always creates a DeepCopyMapper.
            return (M)((DeepCopyMapper)this.mapper).deepCopy(original);
        }
        finally {
            Thread.currentThread().setContextClassLoader(threadLoader);
        }
    }

    public final <K> K parseAs(String json, final Class<K> aClass) {
        return this.parseString(json, aClass.getClassLoader(), aClass);
    }

    public final <Y, K extends Collection<?>, X> Y parseCollection(String jsonString, final Class<K> parent, final Class<X> content) {
        // Example: parent ArrayList.class and content Foo.class read a JSON array of objects as an
        // ArrayList of Foo, with the context loader set to Foo's loader.
        return this.<Y>readString(jsonString, content.getClassLoader(), TypeFactory.defaultInstance().constructCollectionType(parent, content));
    }

    public final <K> K parse(final String json) {
        // Parses into the generic Object form using this class's loader; null or empty input gives
        // null.
        return this.parseString(json, JsonCodec.class.getClassLoader(), Object.class);
    }

    public final <K> K parseSafely(final String json) {
        return this.<K>parseString(json, JsonCodec.class.getClassLoader(), Object.class);
    }

    @SneakyThrows
    public final void writeTo(final Object o, final OutputStream out) {
        // The wrapper ignores close, so the caller's stream stays open after the mapper finishes;
        // write failures are thrown undeclared.
        this.mapper.writeValue(new NonClosingOutputStream(out), o);
    }

    /**
     * Copies an object by serializing it into an in-memory token buffer and deserializing those
     * tokens back into its runtime class, with no text encoding in between.
     */
    static final class DeepCopyMapper extends ObjectMapper
    {
        public final Object deepCopy(final Object value) {
            Object result = null;
            if (value == null) {
                return null;
            }
            // The type is the raw runtime class, so copying an ArrayList of beans gives a new
            // ArrayList whose elements come back in generic map form.
            final JavaType valueType = TypeFactory.defaultInstance().constructType(value.getClass());
            final TokenBuffer buffer = new TokenBuffer(this, false);
            try {
                // Root wrapping is switched off so that the buffered tokens have the plain value's
                // shape.
                final SerializationConfig config = this.getSerializationConfig().without(SerializationFeature.WRAP_ROOT_VALUE);
                final DefaultSerializerProvider serializers = this._serializerProvider(config);
                serializers.serializeValue(buffer, value);
                final JsonParser parser = buffer.asParser();
                final DeserializationConfig deserializationConfig = this.getDeserializationConfig();
                JsonToken token;
                // A JSON null maps to the root deserializer's null value, and an end token with no
                // value gives null; anything else is deserialized normally.
                if ((token = this._initForReading(parser, valueType)) == JsonToken.VALUE_NULL) {
                    result = this._findRootDeserializer(this.createDeserializationContext(parser, deserializationConfig), valueType).getNullValue();
                }
                else if (token == JsonToken.END_ARRAY || token == JsonToken.END_OBJECT) {
                    result = null;
                }
                else {
                    final DefaultDeserializationContext ctxt = this.createDeserializationContext(parser, deserializationConfig);
                    final JsonDeserializer<Object> deser = this._findRootDeserializer(ctxt, valueType);
                    result = deser.deserialize(parser, ctxt);
                }
                parser.close();
                return result;
            }
            catch (IOException e) {
                // Failures surface unchecked as IllegalArgumentException, keeping the original
                // cause.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /**
     * It is checked, but methods throw it via SneakyThrows without declaring it, so callers that
     * want to catch it must catch a broader type such as Exception.
     */
    public static final class CodecException extends Exception
    {
        CodecException(final Exception base) {
            super(base);
        }
    }
}
