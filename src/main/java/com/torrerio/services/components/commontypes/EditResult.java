/*
 * Edit outcome: success flag, affected feature IDs, bounds of the edited features and a failure
 * message.
 */
package com.torrerio.services.components.commontypes;

/**
 * 要素编辑结果：是否成功、涉及的要素 ID、编辑后要素的范围及失败信息。
 */
public class EditResult {

    public boolean succeed;
    public int[] ids;
    public Rectangle2D bounds;
    public String message;
}
