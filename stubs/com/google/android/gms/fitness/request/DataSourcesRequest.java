// Stand-in for Google Fit's DataSourcesRequest.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.Arrays;
import java.util.List;

public final class DataSourcesRequest {
  public final List<DataType> dataTypes;

  private DataSourcesRequest(List<DataType> dataTypes) {
    this.dataTypes = dataTypes;
  }

  public static final class Builder {
    private List<DataType> dataTypes;

    public Builder setDataTypes(DataType... dataTypes) {
      this.dataTypes = Arrays.asList(dataTypes);
      return this;
    }

    /** Only derived sources are served here. */
    public Builder setDataSourceTypes(int... dataSourceTypes) {
      // The argument is ignored, whereas Google Fit filters sources by it.
      return this;
    }

    public DataSourcesRequest build() {
      return new DataSourcesRequest(dataTypes);
    }
  }
}
