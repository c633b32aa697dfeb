package androidx.databinding;

/** The app's mapper as the data-binding compiler writes it: DataBindingUtil reaches the app's layouts through it. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.dalteria.securetrackweb.DataBinderMapperImpl());
  }
}
