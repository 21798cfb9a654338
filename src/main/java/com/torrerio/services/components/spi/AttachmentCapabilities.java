/*
 * Optional capability through which a data provider handles feature attachments, each addressed by
 * datasource, dataset and feature id, plus an index for a single attachment.
 */
package com.torrerio.services.components.spi;

import java.util.List;

import com.torrerio.services.components.commontypes.Attachment;
import com.torrerio.services.components.commontypes.AttachmentInfo;

/**
 * 支持要素附件的数据服务提供者。
 */
public interface AttachmentCapabilities {

    List<AttachmentInfo> getAttachmentInfos(String datasourceName, String datasetName, int id);

    /**
     * The check is per dataset, so support can differ between datasets of the same provider.
     */
    boolean supportAttachments(String datasourceName, String datasetName);

    Attachment getAttachement(String datasourceName, String datasetName, int id, int index);

    AttachmentInfo addAttachment(String datasourceName, String datasetName, int id, Attachment attachment);

    boolean deleteAttachment(String datasourceName, String datasetName, int id, int index);
}
