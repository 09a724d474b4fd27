// Stand-in for Google Fit's DataSource: who wrote a stream of points, and of which type.
package com.google.android.gms.fitness.data;

public final class DataSource {
  public static final int TYPE_DERIVED = 1;

  private final String appPackageName;
  private final DataType dataType;
  private final String streamName;

  private DataSource(Builder builder) {
    appPackageName = builder.appPackageName;
    dataType = builder.dataType;
    streamName = builder.streamName;
  }

  public String getAppPackageName() {
    return appPackageName;
  }

  public DataType getDataType() {
    return dataType;
  }

  public String getStreamName() {
    return streamName;
  }

  public static final class Builder {
    private String appPackageName;
    private DataType dataType;
    private String streamName = "";

    public Builder setAppPackageName(String appPackageName) {
      this.appPackageName = appPackageName;
      return this;
    }

    public Builder setDataType(DataType dataType) {
      this.dataType = dataType;
      return this;
    }

    /** Nothing reads a source's type here, so it is not kept. */
    public Builder setType(int type) {
      return this;
    }

    public Builder setStreamName(String streamName) {
      this.streamName = streamName;
      return this;
    }

    /**
     * There are no checks here; Google Fit's build rejects a source without a data type.
     */
    public DataSource build() {
      return new DataSource(this);
    }
  }
}
