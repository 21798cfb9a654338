/*
 * Declares feature attachment and feature metadata operations, keyed by dataset name, datasource
 * name and feature ID. Here the dataset comes before the datasource, the reverse of the order Data
 * uses. Per the interface's own contract, an implementation without support returns an empty list,
 * false or null.
 */
package com.torrerio.services.components;

import java.util.List;

import com.torrerio.services.components.commontypes.Attachment;
import com.torrerio.services.components.commontypes.AttachmentInfo;
import com.torrerio.services.components.commontypes.FeatureMetadata;

/**
 * 要素附件与要素元数据。不支持时返回空列表、false 或 null。
 */
public interface AttachmentAndMetadata {

    List<AttachmentInfo> getAttachmentInfos(String datasetName, String datasourceName, int fid);

    /**
     * Lets callers check support before calling the attachment methods, which otherwise answer
     * with the empty or null results.
     */
    boolean supportAttachments(String datasetName, String datasourceName);

    Attachment getAttachement(String datasetName, String datasourceName, int fid, int attachmentId);

    AttachmentInfo addAttachment(String datasetName, String datasourceName, int fid, Attachment attachment);

    boolean deleteAttachment(String datasetName, String datasourceName, int fid, int attachmentId);

    /**
     * Checks support the same way for getFeatureMetadata.
     */
    boolean supportFeatureMetadatas(String datasetName, String datasourceName);

    FeatureMetadata getFeatureMetadata(String datasetName, String datasourceName, int id);
}
