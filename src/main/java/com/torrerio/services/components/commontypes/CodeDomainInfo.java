/*
 * Code domain whose constructor sets the inherited type to "CODE". codes lists the allowed values.
 */
package com.torrerio.services.components.commontypes;

/**
 * 编码值域：字段值须是所列编码之一。
 */
public class CodeDomainInfo extends DomainInfo {

    public String[] codes;

    public CodeDomainInfo() {
        type = "CODE";
    }
}
