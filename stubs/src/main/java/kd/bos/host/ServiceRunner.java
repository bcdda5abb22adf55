// Stand-in for the platform host that loads these services: runs one request against a store file.
// Usage: ServiceRunner <store.json> <request.json>, the request being
// {"service": "...", "method": "...", "args": [...], "user": 1}. The store is saved back afterwards.
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.orm.Store;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class ServiceRunner {

    public static void main(String[] args) throws Exception {
        Path storeFile = Paths.get(args[0]);
        JSONObject request = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        Store.load(storeFile);
        RequestContext.get().setCurrUserId(request.getLongValue("user"));
        Object service = Class.forName("kd.swc.hscs.mservice." + request.getString("service"))
                .getDeclaredConstructor().newInstance();
        JSONArray jsonArgs = request.containsKey("args") ? request.getJSONArray("args") : new JSONArray();
        Method method = Arrays.stream(service.getClass().getMethods())
                .filter(m -> m.getName().equals(request.getString("method")) && m.getParameterCount() == jsonArgs.size())
                .findFirst().orElseThrow(() -> new NoSuchMethodException(request.getString("method")));
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(jsonArgs.get(i), types[i]);
        }
        Object result;
        try {
            result = method.invoke(service, values);
        } catch (InvocationTargetException e) {
            ThreadPools.awaitIdle();
            Store.save(storeFile);
            throw e;
        }
        ThreadPools.awaitIdle();
        System.out.println("result: " + print(Store.toJson(result)));
        for (Map.Entry<String, Map<String, Object>> region : SWCAppCache.regions().entrySet()) {
            if (!region.getValue().isEmpty()) {
                System.out.println("cache " + region.getKey() + ": " + print(Store.toJson(region.getValue())));
            }
        }
        Store.save(storeFile);
    }

    /**
     * Untyped values (Object, or maps and lists of Object) keep integral numbers as Long and date
     * strings as Date; typed ones are converted to the parameter's type.
     */
    private static Object convert(Object json, Type type) {
        Type last = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[((ParameterizedType) type).getActualTypeArguments().length - 1]
                : type;
        if (json == null || last == Object.class) {
            return Store.fromJson(json, false);
        }
        return JSON.parseObject(JSON.toJSONString(json), type);
    }

    private static String print(Object value) {
        return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue);
    }
}
