/*
 * Creates DataHub tuple topics that mirror existing ODPS tables and, when enabled, a sink
 * connector back to each table. main first calls loadConfig, which fills the static fields. It
 * then builds the ODPS and DataHub clients and makes sure the DataHub project exists. For each
 * configured table it reads the ODPS schema and passes it to CreateTopic, which converts columns
 * through odpsTypeToDataHubType. A failure on one table is logged and the loop moves on to the
 * next table.
 */
package com.aliyun.datahub;

import com.aliyun.datahub.common.data.Field;
import com.aliyun.datahub.common.data.FieldType;
import com.aliyun.datahub.common.data.RecordSchema;
import com.aliyun.datahub.common.data.RecordType;
import com.aliyun.datahub.exception.DatahubClientException;
import com.aliyun.datahub.exception.ResourceExistException;
import com.aliyun.datahub.model.ConnectorType;
import com.aliyun.datahub.model.OdpsDesc;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Tables;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds all its state in static fields, so the methods only work in the order main calls them.
 */
public class DatahubMigration {
  private static final String CONF_FILE_NAME = "../config/datahub.conf";
  private static final String ACCESS_ID = "default.access.id";
  private static final String ACCESS_KEY = "default.access.key";
  private static final String ENDPOINT = "default.endpoint";
  private static final String PROJECT = "default.project";
  private static final String DATAHUB_PROJECT = "default.datahub.project";
  private static final String TABLES = "default.tables";
  private static final String AUTO_CONNECTOR = "default.create_connector";
  private static final String ODPS_ENDPOINT = "default.odps.endpoint";

  /**
   * Overwritten by loadConfig, so this initial true never reaches CreateTopic.
   */
  private static boolean auto_connector = true;

  private static String accessId = null;
  private static String accessKey = null;
  private static String endpoint = null;
  private static String project = null;
  private static String datahub_project = null;
  /**
   * Maps each ODPS table name to its shard count, filled by loadConfig; as a HashMap it gives no
   * fixed order for table processing.
   */
  private static Map<String, Integer> topics = new HashMap<String, Integer>();
  private static String odpsEndpoint = null;

  /**
   * Assigned in main before any CreateTopic call; CreateTopic relies on it being non-null.
   */
  private static DatahubClientInternal clientInternal = null;

  private static long timestamp = System.currentTimeMillis();
  public static void main(String[] args) throws Exception {
    // Read config
    loadConfig();

    timestamp = System.currentTimeMillis();
    System.out.println("----------------------------------------------------------");
    System.out.println("Run time:" + timestamp);

    // Create ODPS client
    Account account = new AliyunAccount(accessId, accessKey);
    Odps odps = new Odps(account);
    odps.setDefaultProject(project);
    odps.setEndpoint(odpsEndpoint);
    // Create datahub client
    com.aliyun.datahub.auth.Account dhaccount =
            new com.aliyun.datahub.auth.AliyunAccount(accessId, accessKey);
    DatahubConfiguration conf = new DatahubConfiguration(dhaccount, endpoint);
    clientInternal = new DatahubClientInternal(conf);

    // Create datahub project
    try {
      // An existing project is expected on reruns and is not fatal; any other creation error ends
      // main.
      clientInternal.createProject(datahub_project, "Datahub migration tool craete.");
    } catch (ResourceExistException e) {
      System.out.println("Project已存在，将继续创建Topic。");
    }

    Tables tables = odps.tables();
    for (Map.Entry<String, Integer> entry : topics.entrySet()) {
      try {
        // Any exception here, from the table lookup or from CreateTopic, is caught per table, so
        // one bad table does not stop the rest.
        Table table = tables.get(entry.getKey());
        System.out.println("Creating :" + table.getName() + " shardNumber:"+entry.getValue());
        CreateTopic(table.getName(), table.getSchema(), entry.getValue());
      } catch (Exception e) {
        System.out.println("自动创建Topic失败，将跳过继续处理下一张表：" + e.getMessage());
        e.printStackTrace();
      }
    }

  }

  /**
   * The topic schema lists ordinary columns first and partition columns after them, and
   * columnFields records the same names in the same order for the connector. An existing topic
   * still continues to connector setup. Other DataHub errors are logged and rethrown, and main
   * then skips the table.
   */
  private static void CreateTopic(String tableName, TableSchema odpsSchema, int shardNum)
          throws DatahubClientException {
    List<String> columnFields = new ArrayList<String>();
    try {
      RecordSchema schema = new RecordSchema();

      // Append columns
      List<Column> cols = odpsSchema.getColumns();
      for (Column col : cols) {
        schema.addField(odpsTypeToDataHubType(col));
        columnFields.add(col.getName());
      }

      // Append partition keys as columns
      List<Column> partitions = odpsSchema.getPartitionColumns();
      for (Column col : partitions) {
        // Only STRING and BIGINT partition keys are accepted, and both become STRING fields; for
        // example, a BIGINT key dt is added as a STRING field dt.
        if (!(col.getType() == OdpsType.STRING || col.getType() == OdpsType.BIGINT)) {
          throw new DatahubClientException("分区字段必须是String或bigint.");
        }
        schema.addField(new Field(col.getName(), FieldType.STRING));
        columnFields.add(col.getName());
      }
      clientInternal.createTopic(datahub_project,
              tableName,
              shardNum,
              3,
              RecordType.TUPLE,
              schema,
              "Datahub migration auto created.");
      System.out.println("Topic创建成功：" + tableName);

      // Blocks until the new shards are ready, before a connector is attached to the topic.
      clientInternal.waitForShardReady(datahub_project, tableName);
    } catch (ResourceExistException e) {
      System.out.println("Topic已存在，将跳过该表或创建Connector：" + e.getMessage());
    } catch (DatahubClientException e) {
      System.out.println("创建Topic失败：" + e.getMessage());
      e.printStackTrace();
      throw e;
    }

    try {
      // Runs only when create_connector was set to true.
      if (auto_connector) {
        OdpsDesc odpsDesc = new OdpsDesc();
        odpsDesc.setProject(project);
        odpsDesc.setTable(tableName);
        odpsDesc.setOdpsEndpoint("http://odps-service.example/api");
        odpsDesc.setAccessId(accessId);
        odpsDesc.setAccessKey(accessKey);
        odpsDesc.setTunnelEndpoint("");
        // columnFields names every schema field, partition keys included, in schema order.
        clientInternal.createConnector(datahub_project,
                tableName,
                ConnectorType.SINK_ODPS,
                columnFields,
                odpsDesc);
        System.out.println("Connector创建成功：" + tableName);
      }

    } catch (ResourceExistException e) {
      System.out.println("Connector已存在，将跳过该表或创建Connector：" + e.getMessage());

    } catch (DatahubClientException e) {
      System.out.println("创建Connector同步odps任务失败："
              + e.getMessage()
              + "，该Topic需要手动在Web控制台或命令行控制台创建Connector。");
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Maps each ODPS column to a DataHub field with the same name, turning DATETIME into TIMESTAMP.
   * DECIMAL and any other unlisted type throw DatahubClientException, which makes CreateTopic fail
   * for the whole table.
   */
  private static Field odpsTypeToDataHubType(Column col) {
    switch (col.getType()) {
      case BIGINT:
        return new Field(col.getName(), FieldType.BIGINT);
      case STRING:
        return new Field(col.getName(), FieldType.STRING);
      case DATETIME:
        return new Field(col.getName(), FieldType.TIMESTAMP);
      case BOOLEAN:
        return new Field(col.getName(), FieldType.BOOLEAN);
      case DOUBLE:
        return new Field(col.getName(), FieldType.DOUBLE);
      case DECIMAL:
        throw new DatahubClientException("DECIMAL暂不支持，建议使用double替换");
      default:
        throw new DatahubClientException("不支持的类型:" + col.getType().toString());
    }
  }

  /**
   * Reads properties from a path relative to the working directory, so the tool must be started
   * from a directory where ../config/datahub.conf resolves. A missing file throws IOException out
   * of main.
   */
  private static void loadConfig() throws IOException {
    // Read the conf file
    Properties properties = new Properties();
    try (FileInputStream in = new FileInputStream(CONF_FILE_NAME)) {
      properties.load(in);
    }

    accessId = properties.getProperty(ACCESS_ID);
    System.out.println("accessId:" + accessId);
    accessKey = properties.getProperty(ACCESS_KEY);
    endpoint = properties.getProperty(ENDPOINT);
    System.out.println("endpoint:" + endpoint);
    project = properties.getProperty(PROJECT);
    System.out.println("project:" + project);
    datahub_project = properties.getProperty(DATAHUB_PROJECT);
    System.out.println("datahub_project:" + datahub_project);
    odpsEndpoint = properties.getProperty(ODPS_ENDPOINT);
    System.out.println("odpsEndpoint:" + odpsEndpoint);
    // A missing tables key makes getProperty return null, so split throws NullPointerException.
    String[] tables = properties.getProperty(TABLES).split(",");
    for (String table : tables) {
      String[] tmp = table.split(":");
      // The length check runs first, so tmp[1] always exists when parsed. Valid shard counts are 1
      // to 50: "orders:4" passes, while "orders:0" and "orders" both fail. A non-numeric count
      // throws NumberFormatException instead.
      if (tmp.length != 2 || Integer.valueOf(tmp[1]) <= 0 || Integer.valueOf(tmp[1]) > 50) {
        throw new IOException("参数错误，请按照tableName:shardNumber,tableName:shardNumber的格式配置default.tables,且shardNumber在0-50以内。");
      }
      // A table listed twice keeps the shard count from its last entry.
      topics.put(tmp[0], Integer.valueOf(tmp[1]));
      System.out.println(tmp[0] + ":" +tmp[1]);
    }
    // parseBoolean yields false for a missing key or any text other than "true" in any case, so
    // connectors are created only when the config explicitly enables them.
    auto_connector = Boolean.parseBoolean(properties.getProperty(AUTO_CONNECTOR));
    System.out.println("auto_connector:" + auto_connector);
  }
}
