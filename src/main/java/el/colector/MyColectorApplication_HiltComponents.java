/*
 * Defines the injection component tree. SingletonC is the root, and its modules attach
 * ActivityRetainedC and ServiceC. ActivityRetainedC attaches ActivityC and ViewModelC, ActivityC
 * attaches FragmentC and ViewC, and FragmentC attaches ViewWithFragmentC. Each parent-child link
 * comes from a small builder module that names the child subcomponent and binds Hilt's builder
 * interface to the child's Builder. A child can inject whatever its ancestors bind, so ViewModels
 * reach the bindings installed in SingletonC. A class receives injection when some component
 * implements its injector interface.
 */
package el.colector;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import el.colector.di.ApiModule;
import el.colector.di.AppModule;
import el.colector.di.FirebaseModule;
import el.colector.di.ImageLoaderModule;
import el.colector.di.LocationModule;
import el.colector.di.RepositoryModule;
import el.colector.features.driver_tools_feature.service.LiveLocationReporterService_GeneratedInjector;
import el.colector.features.incident_reporting.IncidentReportingViewModel_HiltModules;
import el.colector.ui.auth.AuthViewModel_HiltModules;
import el.colector.ui.driver.DriverRideConsoleViewModel_HiltModules;
import el.colector.ui.driver.TripRatingViewModel_HiltModules;
import el.colector.ui.master.viewmodel.MasterMonitorViewModel_HiltModules;
import el.colector.ui.membership.MembershipViewModel_HiltModules;
import el.colector.ui.passenger.map.privateride.viewmodel.PrivateRideRequestViewModel_HiltModules;
import el.colector.ui.passenger.map.viewmodel.PassengerMapViewModel_HiltModules;
import el.colector.ui.publictransport.RouteSearchViewModel_HiltModules;
import el.colector.ui.viewmodel.CommunityViewModel_HiltModules;
import el.colector.ui.viewmodel.MapIncidentsViewModel_HiltModules;
import el.colector.ui.viewmodel.MasterMapViewModel_HiltModules;
import el.colector.ui.viewmodel.UserProfileViewModel_HiltModules;

import javax.inject.Singleton;

/**
 * Serves only as a holder for the nested components and modules; the private constructor blocks
 * instantiation.
 */
public final class MyColectorApplication_HiltComponents {
  private MyColectorApplication_HiltComponents() {
  }

  /**
   * Leaf component that installs no modules, so a view sees only bindings from ActivityC and that
   * component's ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Leaf component attached under FragmentC, so views tied to a fragment can also use
   * fragment-level bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Lists one BindsModule per ViewModel, each adding its ViewModel to a class-keyed map that
   * HiltViewModelFactory reads through ViewModelFactoriesEntryPoint. Every entry needs a matching
   * KeyModule in ActivityRetainedC; the 15 entries in the two lists correspond one for one. The
   * trip-package TripRatingViewModel is written fully qualified because its simple name clashes
   * with the imported driver-package class, and the two remain separate map keys.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class,
          CommunityViewModel_HiltModules.BindsModule.class,
          DriverRideConsoleViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          IncidentReportingViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          MapIncidentsViewModel_HiltModules.BindsModule.class,
          MasterMapViewModel_HiltModules.BindsModule.class,
          MasterMonitorViewModel_HiltModules.BindsModule.class,
          MembershipViewModel_HiltModules.BindsModule.class,
          PassengerMapViewModel_HiltModules.BindsModule.class,
          PrivateRideRequestViewModel_HiltModules.BindsModule.class,
          RouteSearchViewModel_HiltModules.BindsModule.class,
          TripRatingViewModel_HiltModules.BindsModule.class,
          el.colector.ui.trip.TripRatingViewModel_HiltModules.BindsModule.class,
          UserProfileViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    // ViewModelCBuilderModule binds this builder and is installed in ActivityRetainedC, which
    // makes ActivityRetainedC the parent of this component.
    @Subcomponent.Builder
    abstract interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installs the builder module for ViewWithFragmentC and so becomes the parent of fragment-bound
   * views. It also exposes the default ViewModel factory entry point for fragments.
   */
  @Subcomponent(
      modules = {
          ViewWithFragmentCBuilderModule.class
      }
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Attached under ActivityRetainedC through ActivityCBuilderModule. It installs the builder
   * modules for FragmentC and ViewC. Implementing MainActivity_GeneratedInjector is what lets
   * MainActivity receive injection, so any other activity that needs injection must add its
   * injector interface to this list.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent,
      MainActivity_GeneratedInjector {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Holds one KeyModule per ViewModel plus the builder modules for ActivityC and ViewModelC. An
   * activity and its ViewModels therefore both descend from this component and share what it
   * binds.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.KeyModule.class,
          CommunityViewModel_HiltModules.KeyModule.class,
          DriverRideConsoleViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          IncidentReportingViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          MapIncidentsViewModel_HiltModules.KeyModule.class,
          MasterMapViewModel_HiltModules.KeyModule.class,
          MasterMonitorViewModel_HiltModules.KeyModule.class,
          MembershipViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          PassengerMapViewModel_HiltModules.KeyModule.class,
          PrivateRideRequestViewModel_HiltModules.KeyModule.class,
          RouteSearchViewModel_HiltModules.KeyModule.class,
          TripRatingViewModel_HiltModules.KeyModule.class,
          el.colector.ui.trip.TripRatingViewModel_HiltModules.KeyModule.class,
          UserProfileViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    abstract interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Attached directly under SingletonC and installs no modules of its own, so services see only
   * root bindings. Implementing LiveLocationReporterService_GeneratedInjector is what lets that
   * service receive injection.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent,
      LiveLocationReporterService_GeneratedInjector {
    @Subcomponent.Builder
    abstract interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          ApiModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          FirebaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ImageLoaderModule.class,
          LocationModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          RepositoryModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent, MyColectorApplication_GeneratedInjector {
  }

  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed by FragmentC.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, next to ActivityCBuilderModule.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by SingletonC.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC, which puts services beside the activity-retained branch rather than
   * under it.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
