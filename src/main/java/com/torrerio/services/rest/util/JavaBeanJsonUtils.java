/*
 * Converts between Java objects and org.json values in both directions. Encoding starts at toJson
 * or toFormatedObject: a registered encoder resolver gets the first chance, then encodeValue maps
 * containers, scalars and enums, and any other object goes to beanToJson. beanToJson reads public
 * fields and getter/setter properties through putJsonValue, which recurses back into
 * toFormatedObject for nested values. Decoding runs through the three-argument toObject, which
 * unescapes the text and dispatches by target type to decoder resolvers, toArray, Enum.valueOf or
 * commonObjectDecoder, and that in turn recurses through toArray, toList, toSet, decodeMap and
 * toObject for each field. The resolver maps are static and shared by every instance.
 * typeRestricts belongs to each instance, and restrictions passed to the decode methods are merged
 * into it and stay there.
 */
package com.torrerio.services.rest.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.cal10n.LocLogger;

/**
 * <p>
 * Title:JavaBeanJsonUtils
 * </p>
 * <p>
 * Description:用于执行JavaBean对象与JSON之间的转换
 * </p>
 * <p>
 * 属性是只包含get和set的情况下
 * 1、JavaBean对象支持：基本类型、枚举类型、数组、集合、以及JavaBean类型属性之间的转换
 * 2、集合的数据类型只支持基本类型
 * 3、转换出来的字符串，类型参照JSON规则；
 * </P>
 * <p>
 * 属性只有public的情况下
 * 1、JavaBean对象支持：基本类型、枚举类型、数组、集合、以及JavaBean类型属性之间的转换
 * 2、集合的数据类型只支持基本类型
 * 3、转换出来的字符串，类型参照Json属性；
 * </P>
 * 
 * <pre>JSONObject恢复特殊字符：
 *   %26gt; 恢复为>；%26lt; 恢复为<；%25 恢复为%
 * </pre>
 */
public class JavaBeanJsonUtils {
	public static final String ELEMENT_SIGN_FIELDNAME = "name";

	/**
	 * Message key looked up in the common types resource to build the text of null-argument
	 * exceptions; the argument name is passed as the message parameter.
	 */
	private static final String nullArgumentKey = "CommonUtil.checkArgument.null";
	/**
	 * Literal text that toObject and decodeMap treat as JSON null; toObject compares it against
	 * the raw input before trimming.
	 */
	private static final String NULL_STRING = "null";

	/**
	 * Encoders keyed by the resolver's class name, shared by all instances; findEncoderResolver
	 * takes the first match in HashMap iteration order, so when several resolvers accept a type,
	 * the one used is not defined by registration order.
	 */
	private static Map<String, JsonEncoderResolver> encoderResolvers = new HashMap<String, JsonEncoderResolver>();
	/**
	 * Decoders keyed by resolver class name and shared statically like the encoders;
	 * findDecoderResolver also takes the first match in iteration order.
	 */
	private static Map<String, JsonDecoderResolver> decoderResolvers = new HashMap<String, JsonDecoderResolver>();

	private static ResourceManager resourceManager = new ResourceManager("com.torrerio.services.commons"); //$NON-NLS-1$
	private static LocLogger logger = LogUtil.getLocLogger(JavaBeanJsonUtils.class, resourceManager);

	/**
	 * Per-instance decode overrides: for a class and a JSON key, a FieldInfo whose type replaces
	 * the declared field type and whose elementTypes replace the generic arguments of List, Set
	 * and Map fields. Entries only accumulate; no method here removes them.
	 */
	private Map<Class<?>, Map<String, JsonConverter.FieldInfo>> typeRestricts = new ConcurrentHashMap<Class<?>, Map<String, JsonConverter.FieldInfo>>();

	/**
	 * Shared instance used by the static toJson, parseJson and parseJsonToList helpers, so those
	 * helpers see this instance's typeRestricts together with the static resolver maps.
	 */
	private static JavaBeanJsonUtils instance = new JavaBeanJsonUtils();

	public JavaBeanJsonUtils() {
		super();
	};

	/**
	 * <p>
	 * Title:JavaBeanJsonUtils构造函数
	 * </p>
	 * <p>
	 * Description:用于初始化内部转换类型
	 * </p>
	 */
	public JavaBeanJsonUtils(Map<String, JsonEncoderResolver> encoders, Map<String, JsonDecoderResolver> decoders) {
		// The given resolvers are merged into the static maps, so constructing one instance
		// changes resolver lookup for every instance and for the static helpers; entries with an
		// existing class-name key are replaced.
		if (encoders != null) {
			encoderResolvers.putAll(encoders);
		}
		if (decoders != null) {
			decoderResolvers.putAll(decoders);
		}
	}

	/**
	 * 把JavaBean类型的对象转换成JSON字符串。
	 * 
	 * @param object
	 *            JavaBean类型的对象
	 * @return JavaBean类型的对象转换成的JSON字符串
	 */
	public static String toJson(Object object) {
		// A null object becomes JSONObject.NULL, which prints as null. Scalars come back as
		// themselves, so toJson(5) gives "5" and toJson("a") gives a without JSON quotes; only
		// maps, arrays, collections and beans produce JSON text with delimiters.
		Object obj = instance.toFormatedObject(object);
		return obj.toString();
	}

	/**
	 * 把JSON字符串解析为指定类型的java对象，如果指定的类型为基本类型，对应的基本数据类型的包装类。
	 * @param jsonStr json字符串
	 * @param resultType 解析的结果java类型
	 * @return 解析的结果java对象
	 */
	public static <T> T parseJson(String jsonStr, Class<T> resultType) throws JSONException {
		// Delegates to the shared instance; a primitive result type comes back as its boxed value
		// through the unchecked cast in toObject.
		return instance.to(jsonStr, resultType);
	}

	/**
	 * 把JSON字符串解析为指定类型的java对象的列表，如果指定的类型为基本类型，未包装。
	 * 
	 * @param jsonStr
	 *            json字符串
	 * @param resultType
	 *            解析的结果java类型
	 * @return 解析的结果java对象列表
	 */
	public static <T> List<T> parseJsonToList(String jsonStr, Class<T> resultType) throws JSONException {
		return instance.toList(jsonStr, resultType);
	}

	/**
	 * A resolver's result takes precedence; encodeValue runs only when no resolver accepts the
	 * class or the resolver returns null. Nested values inside maps, arrays, collections and beans
	 * also come back through here, so resolvers apply at every depth.
	 */
	public Object toFormatedObject(Object object) {
		Object ret = null;
		if (object == null) {
			ret = JSONObject.NULL;
		} else {
			ret = encodeWithResolver(object);
			if (ret == null) {
				ret = encodeValue(object);
			}
		}
		return ret;
	}

	/**
	 * 添加JsonEncoderResolver实现类
	 * 
	 * @param resolver
	 *            JsonEncoderResolver实现类
	 */
	public static void addEncoderResolver(JsonEncoderResolver resolver) {
		if (resolver == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "resolver")); //$NON-NLS-1$ 
		}

		// Keyed by the implementation class name, so registering another instance of the same
		// resolver class replaces the earlier one.
		encoderResolvers.put(resolver.getClass().getName(), resolver); //$NON-NLS-1$
	}

	/**
	 * 添加JsonDecoderResolver实现类
	 * 
	 * @param resolver
	 *            JsonDecoderResolver实现类
	 */
	public static void addDecoderResolver(JsonDecoderResolver resolver) {
		if (resolver == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "resolver")); //$NON-NLS-1$ 
		}

		// Same keying rule as addEncoderResolver: one decoder per implementation class.
		decoderResolvers.put(resolver.getClass().getName(), resolver); //$NON-NLS-1$
	}

	/**
	 * 把JSON字符串转换成JavaBean对象。
	 * 
	 * @param <T>
	 *            JavaBean类
	 * @param jsonStr
	 *            JSON字符串
	 * @param returnType
	 *            JavaBean对象类
	 * @return T 转换成的JavaBean对象
	 * @throws JSONException
	 */
	@SuppressWarnings("javadoc")
	public <T> T to(String jsonStr, Class<T> returnType) throws JSONException {
		return toObject(jsonStr, returnType);
	}

	/**
	 * 把JSON字符串转换成JavaBean对象。
	 * 
	 * @param <T>
	 *            JavaBean类
	 * @param jsonStr
	 *            JSON字符串
	 * @param returnType
	 *            JavaBean对象类
	 * @return 转换成的JavaBean对象
	 * @throws JSONException
	 */
	@SuppressWarnings("unchecked")
	public <T> T toObject(String jsonStr, Class<T> returnType) throws JSONException {
		// Decodes with no DecoderSetting. For a primitive returnType such as int.class, Class.cast
		// would throw because the decoded value is a boxed Integer, so the unchecked cast is used
		// instead.
		Object object = toObject(jsonStr, returnType, null);

		if (returnType.isPrimitive()) {
			return (T) object;
		}

		return returnType.cast(object);
	}

	/**
	 * 把JSON字符串转换成JavaBean对象。
	 * 
	 * @param <T>
	 *            JavaBean类
	 * @param jsonStr
	 *            JSON字符串
	 * @param elementClass
	 *            元素类
	 * @return 转换成的JavaBean对象的列表
	 * @throws JSONException
	 */
	public <T> List<T> toList(String jsonStr, Class<T> elementClass) throws JSONException {
		// Blank text is rejected with the null-argument message instead of producing an empty
		// list.
		Validate.notBlank(jsonStr, ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "jsonStr")); //$NON-NLS-1$ 
		Validate.notNull(elementClass,
				ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "elementClass")); //$NON-NLS-1$

		List<T> elementList = new ArrayList<T>();

		JSONArray jsonArray = new JSONArray(jsonStr);

		// Each non-null element is taken as text through getString and decoded as a separate JSON
		// text. JSON nulls become null entries, so the list keeps the array's length and element
		// positions.
		for (int i = 0; i < jsonArray.length(); i++) {
			if (JSONObject.NULL.equals(jsonArray.get(i))) {
				elementList.add(null);
			} else {
				String elemetStr = jsonArray.getString(i);
				elementList.add(toObject(elemetStr, elementClass));
			}
		}
		return elementList;
	}

	/**
	 * 把Json字符串转换为Set。
	 * 
	 * @param jsonStr
	 *            json字符串
	 * @param elementClass
	 *            set元素类型
	 * @return 转换生成的Set
	 * @throws IllegalArgumentException
	 * @throws JSONException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Set toSet(String jsonStr, Class elementClass) throws IllegalArgumentException, JSONException {
		// A TreeSet, so elements must be mutually Comparable and come out in natural order, and
		// duplicates collapse. JSON nulls are dropped, because a naturally ordered TreeSet would
		// reject null.
		Set set = new TreeSet();
		if (jsonStr == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "jsonStr")); //$NON-NLS-1$
		}
		if (elementClass == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "elementClass")); //$NON-NLS-1$
		}
		JSONArray jsonArray = new JSONArray(jsonStr);
		for (int i = 0; i < jsonArray.length(); i++) {
			if (!JSONObject.NULL.equals(jsonArray.get(i))) {
				String elemetStr = jsonArray.getString(i);
				Object obj = toObject(elemetStr, elementClass);
				set.add(obj);
			}
		}
		return set;
	}

	/**
	 * 将满足泛型的 Json 字符串 解析为 Map
	 * 
	 * @param jsonStr
	 *            Json 字符串
	 * @param keyValuePairClasses
	 *            泛型的 key-value Map
	 * @return 解析获得的 Map
	 */
	public Map<String, Object> toMap(String jsonStr, Map<String, Class> keyValuePairClasses) {
		// Only keys listed in keyValuePairClasses that are also present in the JSON are decoded;
		// other JSON keys are ignored, and a listed key with a null class is skipped. Any failure,
		// including malformed JSON, is logged, and the entries decoded so far are returned.
		Map<String, Object> retMap = new HashMap<String, Object>();
		try {
			JSONObject jsonMap = new JSONObject(jsonStr);
			if (keyValuePairClasses != null && keyValuePairClasses.size() > 0) {
				Set<Map.Entry<String, Class>> keyValuePairClassSet = keyValuePairClasses.entrySet();
				Iterator<Map.Entry<String, Class>> iter = keyValuePairClassSet.iterator();
				if (null != iter && iter.hasNext()) {
					while (iter.hasNext()) {
						Map.Entry<String, Class> entry = iter.next();
						String key = entry.getKey();
						Class elementClass = entry.getValue();
						if (null != elementClass && jsonMap.has(key)) {
							Object obj = jsonMap.get(key);
							// A JSON null is kept as a present key with a null value, not omitted.
							if (JSONObject.NULL.equals(obj)) {
								retMap.put(key, null);
							} else {
								// The value is turned back into its JSON text and decoded by the
								// two-argument toObject for the class listed for that key.
								retMap.put(key, toObject(obj.toString(), elementClass));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage(), e.getCause());
		}
		return retMap;
	}

	/**
	 * 将Json字符串转换为指定类型的数组对象
	 * 
	 * @param jsonArray
	 *            JSON数组
	 * @param componentType
	 *            元素类型
	 * @return 转换生成的指定类型数组
	 * @throws JSONException
	 */
	public Object toArray(JSONArray jsonArray, Class componentType) throws JSONException {
		// Returns null when either argument is null; otherwise the array always has exactly the
		// JSON array's length.
		Object array = null;

		try {
			if (jsonArray != null && componentType != null) {
				int length = jsonArray.length();

				// Both branches create an array of exactly length slots, so an empty JSON array
				// gives a zero-length array, not null.
				if (length > 0) {
					array = Array.newInstance(componentType, length);
				} else {
					array = Array.newInstance(componentType, 0);
				}

				for (int i = 0; i < length; i++) {
					if (JSONObject.NULL.equals(jsonArray.get(i))) {
						// Skipping a JSON null leaves the slot at its default: 0, false, the zero
						// char or null.
						continue;
					}

					if (componentType.equals(Integer.TYPE)) {
						Array.setInt(array, i, jsonArray.getInt(i));
						continue;
					}
					if (componentType.equals(Short.TYPE)) {
						// Narrowing keeps only the low bits: 70000 read for a short becomes 4464
						// (70000 minus 65536), and 300 read for a byte becomes 44.
						Array.setShort(array, i, (short) jsonArray.getInt(i));
						continue;
					}
					if (componentType.equals(Byte.TYPE)) {
						Array.setByte(array, i, (byte) jsonArray.getInt(i));
						continue;
					}

					else if (componentType.equals(Character.TYPE)) {
						String tempChar = jsonArray.getString(i);
						if (StringUtils.isNotEmpty(tempChar)) {
							// Only the first character of the trimmed text is stored, so "ab"
							// gives 'a'; an empty string leaves the slot at the zero char.
							Array.setChar(array, i, tempChar.trim().charAt(0));
						}
						continue;
					}
					if (componentType.equals(Boolean.TYPE)) {
						Array.setBoolean(array, i, jsonArray.getBoolean(i));
						continue;
					}
					if (componentType.equals(Long.TYPE)) {
						Array.setLong(array, i, jsonArray.getLong(i));
						continue;
					}
					if (componentType.equals(Float.TYPE)) {
						// Read as a double and then narrowed, so any precision beyond float is
						// lost.
						Array.setFloat(array, i, (float) jsonArray.getDouble(i));
						continue;
					}
					if (componentType.equals(Double.TYPE)) {
						Array.setDouble(array, i, jsonArray.getDouble(i));
						continue;
					} else if (componentType.equals(String.class)) {
						String str = ""; //$NON-NLS-1$
						if (jsonArray.isNull(i)) {
							str = null;
						} else {
							str = jsonArray.getString(i);
						}
						Array.set(array, i, str);
						continue;
					}

					else if (componentType.isEnum()) {
						// The element text must match a constant name exactly; an unknown name
						// makes Enum.valueOf throw IllegalArgumentException, which the
						// JSONException handler below does not catch.
						Array.set(array, i, Enum.valueOf(componentType, jsonArray.getString(i)));
						continue;
					}
					// Every other component type, including boxed numbers and beans, is decoded
					// recursively from the element's JSON text.
					Array.set(array, i, toObject(jsonArray.get(i).toString(), componentType));
				}
			}

		} catch (JSONException e) {
			// The error is logged and then rethrown, so callers still see the failure.
			logger.warn(e.getMessage(), e.getCause());
			throw e;
		}

		return array;
	}

	/**
	 * 通用JavaBean解码
	 *
	 * @param <T>
	 *            JavaBean类型
	 * @param jsonStr
	 *            JSON字符串
	 * @param targetClass
	 *            目标对象
	 * @return 通过Json转换生成的对象
	 * @throws IllegalArgumentException
	 * @throws JSONException
	 */
	public <T> T commonObjectDecoder(String jsonStr, Class<T> targetClass, DecoderSetting decoderSetting)
			throws JSONException {
		// Same as the four-argument form with no refused fields.
		return commonObjectDecoder(jsonStr, targetClass, null, decoderSetting);
	}

	/**
	 * 可设置转换时带的类型的解码
	 * 
	 * @param <T>
	 *            任意类型
	 * @param jsonStr
	 *            Json字符串
	 * @param targetClass
	 *            目标类类型
	 * @param refusedFields
	 *            不理睬的字段
	 * @param decoderSetting
	 *            解码器设置
	 * @param restricts
	 *            类型限定
	 * @return 通过Json转换生成的对象
	 * @throws JSONException
	 */
	public <T> T commonObjectDecoder(String jsonStr, Class<T> targetClass, Set<String> refusedFields,
			DecoderSetting decoderSetting, Map<Class<?>, Map<String, JsonConverter.FieldInfo>> restricts) throws JSONException {
		// The restrictions are merged into this instance's typeRestricts before decoding and stay
		// after it, so later decodes on the same instance also use them.
		if (restricts != null) {
			this.typeRestricts.putAll(restricts);
		}
		return commonObjectDecoder(jsonStr, targetClass, refusedFields, decoderSetting);
	}

	/**
	 * 具体解码实现
	 * 
	 * @param <T>
	 *            任意类型
	 * @param jsonStr
	 *            Json字符串
	 * @param targetClass
	 *            目标类型
	 * @param refusedFields
	 *            不理睬的字段
	 * @param decoderSetting
	 *            解码器设置
	 * @return 对象
	 * @throws JSONException
	 */
	public <T> T commonObjectDecoder(String jsonStr, Class<T> targetClass, Set<String> refusedFields,
			DecoderSetting decoderSetting) throws JSONException {
		// Null text gives null. Abstract classes, including interfaces, also give null instead of
		// an exception, because they cannot be instantiated.
		if (jsonStr == null) {
			return null;
		}
		if (targetClass == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "targetClass")); //$NON-NLS-1$ 
		}
		if (Modifier.isAbstract(targetClass.getModifiers())) {
			return null;
		}

		T ret = null;

		// An empty string leaves ret null, so the method returns null without parsing.
		if (!jsonStr.equals("")) { //$NON-NLS-1$
			String jsonString = jsonStr.trim();
			JSONObject json = null;
			try {
				json = new JSONObject(jsonString);

				// When the setting carries a reference, the target is built through a constructor
				// taking an instance of the same class. If that constructor is missing or access
				// is denied, a warning is logged and the no-argument constructor is used. Without
				// a reference, the no-argument constructor is required; if it fails, the exception
				// is logged in the handlers below and null is returned.
				Object reference = decoderSetting == null ? null : decoderSetting.reference;
				if (reference != null) {
					try {
						ret = targetClass.getConstructor(targetClass).newInstance(reference);
					} catch (SecurityException e) {
						logger.warn(resourceManager.getMessage("JsonConverter.commonObjectDecoder.targetClass.unsopported", //$NON-NLS-1$
								targetClass.getName()));
						ret = targetClass.newInstance();
					} catch (NoSuchMethodException e) {
						logger.warn(resourceManager.getMessage("JsonConverter.commonObjectDecoder.targetClass.unsopported", //$NON-NLS-1$
								targetClass.getName()));
						ret = targetClass.newInstance();
					}
				} else {
					ret = targetClass.newInstance();
				}

				// Each JSON key is resolved first to a public field of that name, otherwise to a
				// bean property with a setter; keys that match neither are ignored. Final public
				// fields are also skipped. refusedFields is consulted only on the public-field
				// path, so a key resolved through a setter is written even when it is listed.
				for (Iterator<?> iterator = json.keys(); iterator.hasNext();) {
					String key = (String) iterator.next();
					JsonField field = null;
					try {
						Field fieldObj = targetClass.getField(key);

						int fieldModifier = fieldObj.getModifiers();

						if (Modifier.isFinal(fieldModifier)
								|| (refusedFields != null && refusedFields.contains(fieldObj.getName()))) {
							continue;
						}

						field = new JsonField(fieldObj, ret);

					} catch (NoSuchFieldException e) {
						field = findWriteField(targetClass, key, ret);

						if (field == null) {
							continue;
						}
					}
					// A restriction registered for exactly this class and key overrides the
					// declared type used for dispatch and supplies element types for collections.
					// With no restriction, the declared type and its generic arguments are used.
					JsonConverter.FieldInfo restrict = getTypeRestrict(targetClass, key);
					Class fieldType = restrict != null && restrict.type != null ? restrict.type : field.getType();
					Class<?>[] restrictTypes = restrict != null ? restrict.elementTypes : null;

					// A JSON null sets reference-typed fields to null but leaves primitive fields
					// at their current value, because a primitive cannot hold null.
					if (JSONObject.NULL.equals(json.get(key))) {
						if (fieldType.equals(String.class) || !fieldType.isPrimitive()) {
							field.set(ret, null);
						}
						continue;
					}

					// Primitive fields use the matching JSONObject getter. Short and byte values
					// are narrowed from int, float from double, and a char takes the first
					// character of the trimmed string.
					if (fieldType.equals(Integer.TYPE)) {
						field.setInt(ret, json.getInt(key));
					} else if (fieldType.equals(Short.TYPE)) {
						field.setShort(ret, (short) json.getInt(key));
					} else if (fieldType.equals(Byte.TYPE)) {
						field.setByte(ret, (byte) json.getInt(key));
					} else if (fieldType.equals(Character.TYPE)) {
						String tempChar = json.getString(key);
						if (StringUtils.isNotEmpty(tempChar)) {
							field.setChar(ret, tempChar.trim().charAt(0));
						}
					} else if (fieldType.equals(Boolean.TYPE)) {
						field.setBoolean(ret, json.getBoolean(key));
					} else if (fieldType.equals(Long.TYPE)) {
						field.setLong(ret, json.getLong(key));
					} else if (fieldType.equals(Float.TYPE)) {
						field.setFloat(ret, (float) json.getDouble(key));
					} else if (fieldType.equals(Double.TYPE)) {
						field.setDouble(ret, json.getDouble(key));
					} else if (fieldType.equals(String.class)) {
						String str = json.getString(key);
						field.set(ret, str);
					} else if (Enum.class.isAssignableFrom(fieldType)) {
						field.set(ret, Enum.valueOf(fieldType, json.get(key).toString()));
					} else if (fieldType.isArray()) {
						Class<?> fieldTypeSub = fieldType.getComponentType();
						Object objArray = null;

						Object value = json.get(key);
						// Array fields require a JSON array value; anything else, such as a single
						// number, raises a JSONException that names the key.
						if (value instanceof JSONArray) {
							JSONArray jsonArray = (JSONArray) value;
							objArray = this.toArray(jsonArray, fieldTypeSub);
							field.set(ret, objArray);
						} else {
							throw new JSONException(resourceManager.getMessage(
									"JsonConverter.commonObjectDecoder.field.notArray", key)); //$NON-NLS-1$
						}
					} else if (List.class.isAssignableFrom(fieldType)) {
						// The element class comes from the restriction or from the field's generic
						// argument, so List<String> gives String. A raw List, or a restriction
						// with other than one element type, is only logged, and the field is left
						// unset.
						Class<?>[] fieldTypeSub = restrictTypes != null ? restrictTypes : getFieldTypeArguments(field);
						if (fieldTypeSub != null && fieldTypeSub.length == 1) {
							field.set(ret, this.toList(json.get(key).toString(), fieldTypeSub[0]));
						} else {
							logger.info(resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeList.notgeneric", //$NON-NLS-1$
									targetClass.getName()));
						}
					} else if (Set.class.isAssignableFrom(fieldType)) {
						// Same rule as for lists, but the result is the TreeSet built by toSet, so
						// the elements must be Comparable.
						Class<?>[] fieldTypeSub = restrictTypes != null ? restrictTypes : getFieldTypeArguments(field);
						if (fieldTypeSub != null && fieldTypeSub.length == 1) {
							field.set(ret, this.toSet(json.get(key).toString(), fieldTypeSub[0]));
						} else {
							logger.info(resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeSet.notgeneric", //$NON-NLS-1$
									targetClass.getName()));
						}
					} else if (Map.class.isAssignableFrom(fieldType)) {
						// Maps need exactly two types, key then value, such as {String, Integer}
						// from Map<String, Integer>; otherwise the field is left unset and an info
						// message is logged.
						Class<?>[] fieldTypeSub = restrictTypes != null ? restrictTypes : getFieldTypeArguments(field);
						if (fieldTypeSub != null && fieldTypeSub.length == 2) {
							Object object = json.get(key);
							Class<?> keyClass = fieldTypeSub[0];
							Class<?> valueClass = fieldTypeSub[1];
							field.set(ret, decodeMap(object.toString(), keyClass, valueClass));
						} else {
							logger.info(resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeMap.notgeneric", //$NON-NLS-1$
									targetClass.getName()));
						}
					} else if (JsonConverter.isEncapsulation(json.get(key).getClass())) {
						Object value = json.get(key);
						Object encapsulation = JsonConverter.getEncapsulation(value.toString(), field.getType());
						if (encapsulation == null) {
							encapsulation = value;
						}
						field.set(ret, encapsulation);
					}

					else {
						// Nested objects are decoded recursively as fieldType. When this decode
						// has a reference, the value returned by field.getValue() on the new
						// instance becomes the nested decode's reference, together with the
						// elementRemain flag configured for this class and key.
						DecoderSetting elementDecoderSetting = null;

						if (reference != null) {
							Object value = field.getValue();
							if (value != null) {
								elementDecoderSetting = new DecoderSetting();
								elementDecoderSetting.reference = value;
								elementDecoderSetting.elementRemain = isElementRemain(targetClass, key,
										decoderSetting.fieldSettingMap);
							}
						}

						field.set(ret,
								toObject(json.get(key).toString(), fieldType, elementDecoderSetting));
					}
				}

			} catch (JSONException ex) {
				// JSONException reaches the caller. Reflection failures are only logged, and the
				// method returns whatever ret holds at that point: a partly filled instance or
				// null.
				throw ex;
			} catch (IllegalAccessException e) {
				logger.warn(e.getMessage(), e.getCause());
			} catch (InstantiationException e) {
				logger.warn(resourceManager.getMessage("JsonConverter.commonObjectDecoder.InstantiationException", //$NON-NLS-1$
						targetClass.getName()), e.getCause());
			} catch (InvocationTargetException e) {
				logger.warn(resourceManager.getMessage("JsonConverter.commonObjectDecoder.InvocationTargetException", //$NON-NLS-1$
						e.getMessage()), e.getCause());
			}
		}
		return ret;
	}

	/**
	 * Returns the field's generic arguments, so Map<String, Integer> gives {String, Integer}, and
	 * a raw type gives null. Each argument must itself be a plain class, because it is cast to
	 * Class; an argument such as List<String> fails that cast with ClassCastException.
	 */
	private Class<?>[] getFieldTypeArguments(JsonField field) {
		Class<?>[] ret = null;

		if (field == null) {
			throw new IllegalArgumentException();
		}

		Type gType = field.getGenericType();
		if (gType instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType) gType;
			Type[] tArgs = pType.getActualTypeArguments();
			if (tArgs != null && tArgs.length > 0) {
				ret = new Class<?>[tArgs.length];
				for (int i = 0; i < tArgs.length; i++) {
					ret[i] = (Class<?>) tArgs[i];
				}
			}
		}

		return ret;
	}

	/**
	 * 增加类型限定
	 * <p>
	 * 主要取限定Object类型的泛型
	 * </p>
	 * 
	 * @param type
	 *            类型信息
	 * @param field
	 *            字段名，为json对象的key值，不能为null
	 * @param restrict
	 *            字段信息
	 */
	public void addTypeRestrict(Class<?> type, String field, JsonConverter.FieldInfo restrict) {
		// All three arguments are required. The per-class map is created on first use, and a later
		// call for the same class and field replaces the earlier FieldInfo.
		if (type == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "type")); //$NON-NLS-1$ 
		}
		if (field == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "fieldName")); //$NON-NLS-1$ 
		}
		if (restrict == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "restrict")); //$NON-NLS-1$ 
		}

		Map<String, JsonConverter.FieldInfo> fields = null;
		if (this.typeRestricts.containsKey(type)) {
			fields = this.typeRestricts.get(type);
		} else {
			fields = new ConcurrentHashMap<String, JsonConverter.FieldInfo>();
			this.typeRestricts.put(type, fields);
		}

		fields.put(field, restrict);
	}

	/**
	 * 把Json字符串转换为指定类型对象
	 *
	 * @param jsonStr
	 *            json字符串
	 * @param targetClassType
	 *            目标类型
	 * @return 生成的对象
	 * @throws JSONException
	 */

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Object toObject(String jsonStr, Class targetClassType, DecoderSetting decoderSetting)
			throws JSONException {
		// Central decode dispatch behind every public decode method. The order matters:
		// encapsulation types are handled first, even before the null-literal test, then the
		// literal null, then resolvers, arrays, enums and finally beans. List, Set and Map targets
		// are refused here, because their element types are known only from a field declaration
		// inside commonObjectDecoder.
		if (jsonStr == null) {
			return null;
		}
		if (targetClassType == null) {
			throw new IllegalArgumentException(
					ResourceManager.getCommontypesResource().getMessage(nullArgumentKey, "targetClass")); //$NON-NLS-1$ 
		}
		// Unescaping runs on the whole text before parsing, so escapes inside string values are
		// replaced as well; for example "a%26lt;b" becomes "a<b".
		String jsonString = specialCharConverter(jsonStr);
		Object ret = null;

		if (JsonConverter.isEncapsulation(targetClassType)) {
			return JsonConverter.getEncapsulation(jsonString, targetClassType);
		} else if (jsonStr.equals(NULL_STRING)) {
			return null;
		} else {
			jsonString = jsonString.trim();

			// elementRemain is accepted only together with a reference object; a setting that asks
			// for it without one is rejected.
			if (decoderSetting != null && decoderSetting.elementRemain && decoderSetting.reference == null) {
				throw new IllegalArgumentException();
			}

			// A resolver receives the DecoderSetting only when the setting carries a reference;
			// otherwise the two-argument form is called.
			boolean hasReference = (decoderSetting == null ? null : decoderSetting.reference) != null;
			JsonDecoderResolver resolver = findDecoderResolver(targetClassType);
			if (resolver != null) {
				if (hasReference) {
					ret = resolver.toObject(jsonString, targetClassType, decoderSetting);
				} else {
					ret = resolver.toObject(jsonString, targetClassType);
				}
			} else {

				if (targetClassType.isArray()) {
					Class compoClass = targetClassType.getComponentType();
					JSONArray jsonArray = new JSONArray(jsonString);
					ret = this.toArray(jsonArray, compoClass);
				} else if (Enum.class.isAssignableFrom(targetClassType)) {
					// The text must be the bare constant name without JSON quotes, which is what
					// getString yields when toList, toSet or decodeMap pass elements here.
					ret = Enum.valueOf(targetClassType, jsonString);
				} else {
					if (List.class.isAssignableFrom(targetClassType)) {
						throw new JSONException(
								resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeList.unsupported", //$NON-NLS-1$
										targetClassType.getName()));
					} else if (Set.class.isAssignableFrom(targetClassType)) {
						throw new JSONException(
								resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeSet.unsupported", //$NON-NLS-1$
										targetClassType.getName()));
					} else if (Map.class.isAssignableFrom(targetClassType)) {
						throw new JSONException(
								resourceManager.getMessage("JsonConverter.commonObjectDecoder.decodeMap.unsupported", //$NON-NLS-1$
										targetClassType.getName()));
					} else {
						ret = decodeWithResolver(jsonString, targetClassType);
						if (ret == null) {
							// Any other target is treated as a bean and decoded from a JSON
							// object.
							ret = commonObjectDecoder(jsonString, targetClassType, decoderSetting);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Replacement order matters: "%25" becomes "%" only after the "%26gt;" and "%26lt;" forms have
	 * been handled, so "%2526gt;" ends up as "%26gt;" and not as ">".
	 */
	protected String specialCharConverter(String jsonStr) {
		String converterStr = jsonStr.replace("%26gt;", ">");
		converterStr = converterStr.replace("%26lt;", "<");

		converterStr = converterStr.replace("%25", "%");

		// 处理字符串中包含的 &gt; &lt;
		converterStr = converterStr.replace("&gt;", ">");
		converterStr = converterStr.replace("&lt;", "<");
		return converterStr;
	}

	/**
	 * Returns null when no decoder accepts the type, and the caller then falls back to bean
	 * decoding.
	 */
	private Object decodeWithResolver(String jsonStr, Class type) throws JSONException {
		JsonDecoderResolver resolver = findDecoderResolver(type);

		if (resolver == null) {
			return null;
		}

		return resolver.toObject(jsonStr, type);
	}

	/**
	 * JavaBean结构的对象转为JSON对象
	 * 
	 * @return JSON对象
	 */
	private JSONObject beanToJson(Object obj) {
		// Serializes in two passes: first every public field, then every property that has both a
		// getter and a setter. When a name appears in both passes, JSONObject.put replaces the
		// field-pass value with the property-pass value.
		JSONObject json = new JSONObject();

		Field[] publicFields = obj.getClass().getFields();
		for (int i = 0; i < publicFields.length; i++) {
			Field field = publicFields[i];
			String fieldName = field.getName();
			try {
				Object value = field.get(obj);
				// Null members are written as JSONObject.NULL, except on the MethodResult class,
				// where they are left out.
				if (value != null) {
					putJsonValue(json, fieldName, value);
				} else {
					if (!isMethodResult(obj)) {
						putJsonValue(json, fieldName, value);
					}
				}
			} catch (IllegalAccessException e) {
				logger.warn(resourceManager.getMessage("JsonConverter.bean.IllegalAccessException" //$NON-NLS-1$
						, e.getMessage()), e.getCause());
			}
		}

		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
			PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

			for (int i = 0; i < propertyDescriptors.length; i++) {
				PropertyDescriptor des = propertyDescriptors[i];
				String fieldName = des.getName();

				// The bounds property of one hard-coded class name is never serialized.
				if ("com.torrerio.services.components.commontypes.Geometry".equals(obj.getClass().getCanonicalName()) && fieldName.equals("bounds")) { //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}

				Method getMethod = des.getReadMethod();
				Method setMethod = des.getWriteMethod();

				if ("class".equals(fieldName)) { //$NON-NLS-1$
					continue;
				}

				// Properties that are read-only or write-only are skipped, so each written
				// property also has a setter that findWriteField can find when the JSON is
				// decoded.
				if (getMethod == null || setMethod == null) {
					continue;
				}

				Object value = getMethod.invoke(obj, (Object[]) null);

				if (value == null) {
					if (!isMethodResult(obj)) {
						putJsonValue(json, fieldName, null);
					} else {
						continue;
					}
				} else if (obj.getClass().isPrimitive() || JsonConverter.isEncapsulation(obj.getClass())) {
					putJsonValue(json, fieldName, value);
				} else if (!value.equals(obj)) {
					putJsonValue(json, fieldName, value);
				}
			}
		} catch (Exception e) {
			logger.warn(resourceManager.getMessage("JsonConverter.bean.SerializeException" //$NON-NLS-1$
					, e.getMessage()), e.getCause());
		}
		return json;
	}

	/**
	 * 各种类型转JSON原生类型
	 *
	 * @param objValue
	 *            任意对象类型
	 * @return 转换的结果
	 */
	private Object encodeValue(Object objValue) {
		// Maps become JSON objects keyed by each key's toString, and arrays, iterators and other
		// Iterables become JSON arrays. Each nested value goes back through toFormatedObject. An
		// Iterator argument is consumed by this call.
		Object ret = null;

		if (objValue == null) {
			return null;
		}

		try {
			if (objValue instanceof Map<?, ?>) { // 是map类型的转成Json格式
				Map<?, ?> map = (Map<?, ?>) objValue;
				JSONObject jsonObject = new JSONObject();
				Iterator<?> itor = map.entrySet().iterator();
				Map.Entry<?, ?> entry;
				if (itor != null) {
					while (itor.hasNext()) {
						entry = (Map.Entry<?, ?>) itor.next();
						Object key = entry.getKey();
						Object value = toFormatedObject(entry.getValue());
						jsonObject.put(key.toString(), value);
					}
				}
				ret = jsonObject;
			} else if (objValue.getClass().isArray()) { // 是对象数组类型的
				int length = Array.getLength(objValue);
				JSONArray jsonArray = new JSONArray();
				for (int j = 0; j < length; j++) {
					jsonArray.put(toFormatedObject(Array.get(objValue, j)));
				}
				ret = jsonArray;
			} else if (objValue instanceof Iterator) {
				Iterator<?> iter = (Iterator<?>) objValue;
				JSONArray jsonArray = new JSONArray();
				while (iter.hasNext()) {
					jsonArray.put(toFormatedObject(iter.next()));
				}
				ret = jsonArray;
			} else if (objValue instanceof Iterable) {
				Iterator<?> iterator = ((Iterable<?>) objValue).iterator();
				Object value;
				JSONArray jsonArray = new JSONArray();
				if (iterator != null) {
					while (iterator.hasNext()) {
						value = iterator.next();
						jsonArray.put(toFormatedObject(value));
					}
				}

				ret = jsonArray;
			} else if ((objValue instanceof Double || objValue instanceof Float)
					&& !Double.isFinite(((Number) objValue).doubleValue())) { // JSON 无 NaN、Infinity，同 putJsonValue 写为字符串
				// For example, Double.POSITIVE_INFINITY becomes the text "Infinity", and Float.NaN
				// becomes "NaN".
				ret = objValue.toString();
			} else if (objValue instanceof Boolean || objValue instanceof Byte || objValue instanceof Short
					|| objValue instanceof Integer || objValue instanceof Long || objValue instanceof Float
					|| objValue instanceof Double || objValue instanceof String) {
				// Boxed numbers, booleans and strings are returned unchanged. Character is not in
				// this list, so it reaches the later checks.
				ret = objValue;
			} else if (JsonConverter.isCustomEnum(objValue)) {
				// Custom enums use their toString; plain enums below use name(), so a constant RED
				// always encodes as RED.
				ret = objValue.toString();
			} else if (objValue instanceof Enum) {
				ret = ((Enum<?>) objValue).name();
			} else if (objValue instanceof Method) {
				// A Method is encoded as its bare name.
				ret = ((Method) objValue).getName();
			} else {
				ret = beanToJson(objValue);
			}
		} catch (JSONException e) {
			// On failure, ret is still null, so null is returned.
			logger.warn(e.getMessage(), e.getCause());
		}

		return ret;
	}

	/**
	 * 任意类型Json转换
	 * 
	 * <p>
	 * 如果对象类型注册有Resolver，则通过Resolver进行Json转换
	 * </p>
	 * 
	 * @param object
	 *            任意类型对象
	 * @return Json对象
	 */
	private Object encodeWithResolver(Object object) {
		// Uses the first resolver whose canEncoder accepts the object's runtime class.
		JsonEncoderResolver resolver = findEncoderResolver(object);
		if (resolver == null) {
			return null;
		}
		return resolver.toFormatedObject(object);
	}

	/**
	 * JavaBean转换JavaObject
	 * 
	 * @param json
	 *            JavaBean转的JavaObject
	 * @param key
	 *            字段名
	 * @param value
	 *            字段值
	 */
	private void putJsonValue(JSONObject json, String key, Object value) {
		// Counterpart of encodeValue for bean members, with the same container handling. NaN
		// doubles and floats are written as the string "NaN", and Character values are stored
		// directly.
		try {
			if (value == null) {
				json.put(key, JSONObject.NULL);
			} else {
				if (value.getClass().isPrimitive()) {
					json.put(key, value);
				} else if (value instanceof Boolean || value instanceof Integer || value instanceof Byte
						|| value instanceof Short || value instanceof Long || (value instanceof Float)
						&& !((Float) value).isNaN() || (value instanceof Double)
						&& !((Double) value).isNaN() || value instanceof Character
						|| value instanceof String) {
					json.put(key, value);
				} else if ((value instanceof Double) && ((Double) value).isNaN() || (value instanceof Float)
						&& ((Float) value).isNaN()) {
					json.put(key, "NaN"); //$NON-NLS-1$
				} else if (value.getClass().isArray()) {
					int length = Array.getLength(value);
					JSONArray jsonArr = new JSONArray();
					for (int j = 0; j < length; j++) {
						jsonArr.put(toFormatedObject(Array.get(value, j)));
					}
					json.put(key, jsonArr);
				} else if (value instanceof Iterator) {
					Iterator<?> it = (Iterator<?>) value;
					JSONArray jsonArr = new JSONArray();
					while (it.hasNext()) {
						jsonArr.put(toFormatedObject(it.next()));
					}
					json.put(key, jsonArr);
				} else if (value instanceof Iterable) {

					Iterator<?> iterator = ((Iterable<?>) value).iterator();
					Object obj;
					JSONArray jsonArr = new JSONArray();
					if (iterator != null) {
						while (iterator.hasNext()) {
							obj = iterator.next();
							jsonArr.put(toFormatedObject(obj));
						}
					}
					json.put(key, jsonArr);
				} else if (value instanceof Map<?, ?>) // 是map类型的转成Json格式
				{
					Map<?, ?> map = (Map<?, ?>) value;
					JSONObject jsonObj = new JSONObject();
					Iterator<?> itor = map.entrySet().iterator();
					Map.Entry<?, ?> entry;
					if (itor != null) {
						while (itor.hasNext()) {
							entry = (Map.Entry<?, ?>) itor.next();
							Object keyObj = entry.getKey();
							Object valueObj = toFormatedObject(entry.getValue());
							jsonObj.put(keyObj.toString(), valueObj);
						}
					}
					json.put(key, jsonObj);
				} else if (value instanceof Enum) {
					// Enums are written by name() here, without the custom-enum toString check
					// that encodeValue makes.
					json.put(key, ((Enum<?>) value).name());
				} else {
					// Any other value, such as a nested bean, goes through toFormatedObject, so
					// encoder resolvers apply to it.
					json.put(key, toFormatedObject(value));
				}
			}
		} catch (JSONException e) {
			// A failed put is logged, and that key is left out of the object.
			logger.warn(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Matches the exact canonical class name, so a subclass of MethodResult is not treated as one.
	 */
	private boolean isMethodResult(Object obj) {
		boolean flag = false;
		if (obj.getClass().getCanonicalName().equals("com.torrerio.services.rest.MethodResult")) { //$NON-NLS-1$
			flag = true;
		}
		return flag;
	}

	/**
	 * Looks up the settings registered for exactly targetClass and returns the elementRemain flag
	 * of the first entry whose fieldName equals the key; no settings or no match gives false.
	 */
	private boolean isElementRemain(Class<?> targetClass, String fieldName, Map<Class, List<CollectionFieldDecoderSetting>> setting) {
		if (setting == null) {
			return false;
		}

		List<CollectionFieldDecoderSetting> settingList = setting.get(targetClass);
		if (settingList == null) {
			return false;
		}

		for (CollectionFieldDecoderSetting fields : settingList) {
			if (fields != null && fieldName.equals(fields.fieldName)) {
				return fields.elementRemain;
			}
		}
		return false;
	}

	/**
	 * Finds the property named exactly like the JSON key that has a setter, and wraps that setter
	 * together with the target object. No getter is needed. An introspection failure is logged and
	 * treated as no match.
	 */
	private JsonField findWriteField(Class<?> type, String field, Object obj) {
		BeanInfo beanInfo = null;
		try {
			beanInfo = Introspector.getBeanInfo(type);
		} catch (IntrospectionException e) {
			logger.warn(e.getMessage(), e.getCause());
		}

		if (null != beanInfo) {
			PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();

			for (int i = 0; i < propertyDescriptors.length; i++) {
				PropertyDescriptor des = propertyDescriptors[i];
				String fieldName = des.getName();

				Method setMethod = des.getWriteMethod();

				if (fieldName == null || fieldName.equals("")) { //$NON-NLS-1$
					continue;
				}

				if ("class".equals(fieldName)) { //$NON-NLS-1$
					continue;
				}

				if (setMethod == null) {
					continue;
				}

				if (fieldName.equals(field)) {
					return new JsonField(setMethod, obj);
				}
			}
		}
		return null;
	}

	/**
	 * A resolver whose canEncoder throws is treated as declining, and the search moves on to the
	 * next one.
	 */
	private JsonEncoderResolver findEncoderResolver(Object obj) {
		Class<?> type = obj.getClass();
		for (JsonEncoderResolver resolver : encoderResolvers.values()) {
			try {
				if (resolver.canEncoder(type)) {
					return resolver;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Returns the first decoder in iteration order whose canDecoder accepts the class; null
	 * entries are skipped, and exceptions count as a refusal.
	 */
	private JsonDecoderResolver findDecoderResolver(Class targetClassType) {
		if (decoderResolvers == null || decoderResolvers.size() == 0) {
			return null;
		}

		JsonDecoderResolver resolver = null;
		for (JsonDecoderResolver tempResolver : decoderResolvers.values()) {
			try {
				if (tempResolver != null && tempResolver.canDecoder(targetClassType)) {
					resolver = tempResolver;
					break;
				}
			} catch (Exception e) {

			}
		}
		return resolver;
	}

	/**
	 * Matches the exact class only; restrictions registered for a superclass are not found.
	 * Returns null when the class or the field is not registered.
	 */
	private JsonConverter.FieldInfo getTypeRestrict(Class<?> type, String field) {
		if (!this.typeRestricts.containsKey(type)) {
			return null;
		}
		Map<String, JsonConverter.FieldInfo> fields = this.typeRestricts.get(type);

		return fields.get(field);
	}

	/**
	 * 解析一个json为Map对象
	 * <p>
	 * 返回的Map的key与value类型由参数keyClass和valueClass决定
	 *
	 * @return 转换生成的Map
	 */
	private Map<?, ?> decodeMap(String jsonString, Class<?> keyClass, Class<?> valueClass) throws JSONException {

		// The literal text null gives null, and an empty object gives an empty HashMap. Each key
		// and value is taken as text and converted by a new JsonConverter, unless its class is
		// String.
		if (jsonString == null || jsonString.equals("null")) { //$NON-NLS-1$
			return null;
		}

		JSONObject jsonObject = new JSONObject(jsonString);

		Map<Object, Object> map = new HashMap<Object, Object>();
		if (jsonObject != null && jsonObject.length() > 0) {
			JsonConverter converter = new JsonConverter();
			Iterator<?> iterator = jsonObject.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = jsonObject.getString(key);
				Object keyObject = null;
				Object valueObject = null;
				if (keyClass.equals(String.class)) {
					keyObject = key;
				} else {
					keyObject = converter.toObject(key, keyClass);
				}
				if (valueClass.equals(String.class)) {
					valueObject = value;
				} else {
					valueObject = converter.toObject(value, valueClass);
				}
				map.put(keyObject, valueObject);
			}
		}
		return map;
	}

	/**
	 * 可设置内部类型限定的对象转换
	 *
	 * @param jsonStr
	 *            json字符串
	 * @param targetClassType
	 *            目标类型
	 * @param restricts
	 *            类型限定
	 * @return 转换生成的对象
	 * @throws JSONException
	 */
	@SuppressWarnings("rawtypes")
	public Object toObject(String jsonStr, Class targetClassType, DecoderSetting decoderSetting,
			Map<Class<?>, Map<String, JsonConverter.FieldInfo>> restricts) throws JSONException {
		// Same permanent merge of restrictions into typeRestricts as in commonObjectDecoder,
		// followed by the normal dispatch.
		if (restricts != null) {
			this.typeRestricts.putAll(restricts);
		}
		return toObject(jsonStr, targetClassType, decoderSetting);
	}

	/**
	 * True when some registered encoder resolver accepts the object's runtime class.
	 */
	public boolean hasFixedEncoderResolver(Object object) {
		JsonEncoderResolver resolver = findEncoderResolver(object);
		return resolver != null;
	}
}
