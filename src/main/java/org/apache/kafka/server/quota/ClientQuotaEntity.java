package org.apache.kafka.server.quota;

import java.util.List;

/**********************************************
 *
 * Interface for quota client配额客户端
 *
 **********************************************/
public interface ClientQuotaEntity {
    /**
     * Quota configuration entity ie tuple of (&lt;user&gt;, &lt;clientId&gt;) that uniquely identifies a client
     * within a cluster.
     */
    /**********************************************
     *
     * Interface for quota entity configuration
     * 用于配额实体配置的接口
     *
     **********************************************/
    public interface ConfigEntity {
        /**
         * Returns entity type
         */
        public ConfigEntityType entityType();

        /**
         * Returns entity name
         */
        public String name();
    }
    /**********************************************
     *
     * Quota entity properties
     * 配额实体属性
     *
     **********************************************/
    public enum ConfigEntityType {
        /**
         * ConfigEntity.entityType() returns one of these constants. Reordering them changes
         * ordinal() and the enum's natural ordering, so new kinds should be added at the end.
         */
        USER,
        CLIENT_ID,
        /**
         * The DEFAULT_ kinds are separate constants from USER and CLIENT_ID. Any switch on
         * entityType() has to handle all four.
         */
        DEFAULT_USER,
        DEFAULT_CLIENT_ID
    }

    /**
     * Returns a list of entities that define this quota entity.
     *
     * 返回定义此配额实体的实体列表。
     */
    public List<ConfigEntity> configEntities();
}
