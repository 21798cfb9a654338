/*
 * Resolves localized messages for the cal10n logging API. An enum key or a message parameter
 * object is reduced to a string key and looked up in the bundle named by baseName.
 */
package com.torrerio.services.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import ch.qos.cal10n.IMessageConveyor;
import ch.qos.cal10n.MessageParameterObj;

/**
 * 资源管理器，按键从资源包中读取本地化信息，并以 {0} 形式的参数格式化。
 * <p>
 * 资源包或键不存在时，返回键本身，不抛出异常。
 * </p>
 */
public class ResourceManager implements IMessageConveyor {

    /**
     * Shared instance for the commontypes resource bundle.
     */
    private static final ResourceManager commontypesResource = new ResourceManager(
            "com.torrerio.services.components.commontypes.CommontypesResource");

    private final String baseName;

    public ResourceManager(String baseName) {
        this.baseName = baseName;
    }

    public static ResourceManager getCommontypesResource() {
        return commontypesResource;
    }

    public String getMessage(String key, Object... args) {
        String pattern;
        try {
            // The bundle is fetched on each call for the default locale; ResourceBundle caches
            // loaded bundles itself.
            pattern = ResourceBundle.getBundle(baseName).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        // Formatting runs only when arguments are present. Without arguments, a pattern containing
        // quotes or braces is returned literally, not processed by MessageFormat.
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }

    @Override
    public <E extends Enum<?>> String getMessage(E key, Object... args) {
        return getMessage(key.name(), args);
    }

    @Override
    public String getMessage(MessageParameterObj mpo) {
        return getMessage(mpo.getKey(), mpo.getArgs());
    }
}
