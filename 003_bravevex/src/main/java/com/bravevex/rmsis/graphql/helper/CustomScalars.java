/*
 * Builds two graphql-java scalar types. The string scalar comes from a factory that closes over a
 * minimum and maximum length and trims every value before checking and returning it, for output,
 * variable input and query literals alike. The object scalar passes runtime values through
 * untouched and converts query literals into plain Java strings, numbers, booleans, lists and maps
 * by walking the literal tree recursively.
 */
package com.bravevex.rmsis.graphql.helper;

import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.EnumValue;
import graphql.language.FloatValue;
import graphql.language.IntValue;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.StringValue;
import graphql.language.Value;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomScalars {

    /**
     * Named StringMin0Max255 by the factory; since the lower bound is exclusive, it accepts
     * trimmed strings of 1 to 255 characters, so blank values are rejected.
     */
    public static final GraphQLScalarType GraphQLStringMin0Max255Scalar = graphQLStringMinMaxScalar(0, 255);


    private static GraphQLScalarType graphQLStringMinMaxScalar(final int min, final int max) {
        return new GraphQLScalarType("StringMin" + min + "Max" + max, "String min and max scalar", new Coercing() {
            boolean isCorrectSize(String input) {
                int length = input.length();
                // min is exclusive and max inclusive: with min 0 and max 255, a length of 0 fails,
                // 1 and 255 pass, and 256 fails.
                if (length > min && length <= max) {
                    return true;
                }
                return false;
            }

            @Override
            public Object serialize(Object dataFetcherResult) throws CoercingSerializeException {
                // Any fetched object is checked through its String.valueOf text, and that trimmed
                // text, not the original object, is what gets serialized.
                String input = String.valueOf(dataFetcherResult);
                input = input.trim();
                if (isCorrectSize(input)) {
                    return input;
                } else {
                    throw new CoercingSerializeException("Unable to serialize " + input + " , as MinMaxString, length should be between " + min + " and " + max);
                }
            }

            @Override
            public Object parseValue(Object input) throws CoercingParseValueException {
                // Only String variables pass; any other type, including null, falls through to the
                // exception below.
                if (input instanceof String) {
                    String value = input.toString();
                    value = value.trim();
                    if (isCorrectSize(value)) {
                        return value;
                    }
                }
                throw new CoercingParseValueException("Unable to parse variable value " + input + " as MinMaxString, length should be between " + min + " and " + max);
            }

            @Override
            public Object parseLiteral(Object input) throws CoercingParseLiteralException {
                // The literal must be a StringValue node; numbers or enums written in the query
                // are rejected even if their text would fit.
                if (input instanceof StringValue) {
                    String value = ((StringValue) input).getValue();
                    value = value.trim();
                    if (isCorrectSize(value)) {
                        return value;
                    }
                }
                throw new CoercingParseLiteralException("Value is not MinMaxString : '" + input + "'" + ", length should be between " + min + " and " + max);
            }
        });
    }

    /**
     * Runtime values are returned as they are; only literals written inline in a query need
     * conversion.
     */
    private static final Coercing ObjectScalarCoercing = new Coercing() {
        @Override
        public Object serialize(Object input) {
            return input;
        }

        @Override
        public Object parseValue(Object input) {
            return input;
        }

        @Override
        public Object parseLiteral(Object input) {
            // A non-Value argument yields null rather than an error.
            if (!(input instanceof Value)) {
                return null;
            }
            return parseFieldValue((Value)input);
        }

        // Recursively maps AST nodes to Java values: the literal {a: [1, "x"]} becomes a map from
        // a to a list holding BigInteger 1 and "x", and float literals come back as BigDecimal.
        private Object parseFieldValue(Value value) {
            if (value instanceof StringValue) {
                return ((StringValue) value).getValue();
            } else if (value instanceof IntValue) {
                return ((IntValue) value).getValue();
            } else if (value instanceof FloatValue) {
                return ((FloatValue) value).getValue();
            } else if (value instanceof BooleanValue) {
                return ((BooleanValue) value).isValue();
            } else if (value instanceof EnumValue) {
                return ((EnumValue) value).getName();
            } else if (value instanceof ArrayValue) {
                List<Value> values = ((ArrayValue) value).getValues();
                List<Object> list = new ArrayList<>();
                for (Value v: values) {
                    list.add(parseFieldValue(v));
                }
                return list;
            } else if (value instanceof ObjectValue) {
                List<ObjectField> objectFields = ((ObjectValue) value).getObjectFields();
                // LinkedHashMap keeps the fields in the order they were written in the query.
                Map<String, Object> map = new LinkedHashMap<>();
                for (ObjectField field: objectFields) {
                    map.put(field.getName(), parseFieldValue(field.getValue()));
                }
                return map;
            } else {
                // Any other Value subtype throws here, which aborts conversion of the whole
                // enclosing literal.
                throw new IllegalArgumentException("Unsupported scalar value type: " + value.getClass().getName());
            }
        }
    };

    public static final GraphQLScalarType GraphQLObjectScalar = new GraphQLScalarType("CustomObject", "Object scalar", ObjectScalarCoercing);
}
