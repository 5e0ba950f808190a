/*
 * Holds a fixed, read-only set of type spec strings written as "module:Type" that are treated as
 * common types, and answers whether a given spec is one of them. The match is an exact string
 * comparison against the set, with no parsing or type resolution. The contract and registry
 * encoders in this package call isCommonType to decide whether a type gets its full encoding or
 * only an empty placeholder, so adding or removing an entry here changes what those encoders
 * write.
 */
package com.tridium.box.typenode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class holds the type specs that are treated as common types.
 */
public final class CommonTypes
{
  /**
   * The private constructor keeps the class from being instantiated, because it exposes only
   * static members.
   */
  private CommonTypes()
  {
    
  }
  
  /**
   * Is the type common
   * @param typeSpec
   * @return true if the type spec is one of the common types
   */
  public static boolean isCommonType(String typeSpec)
  {
    // The lookup is exact and case-sensitive, so "baja:string" or " baja:String" is not common. A
    // null spec returns false because the set holds no null element. The static set below is built
    // during class initialization, which finishes before this static method can run, so it is
    // never seen unfilled here.
    return commonTypes.contains(typeSpec);
  }
  
  /**
   * The set is wrapped as unmodifiable, so callers can read the public field but any add or remove
   * throws UnsupportedOperationException. New common types must be added to this literal list.
   */
  public static final Set<String> commonTypes =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "alarm:AlarmScheme",
        "alarm:FileAlarmDatabase",
        "app:AppFolder",
        "app:IAppComponent",
        "app:IAppFolder",
        "app:IBajaScriptWebApp",
        "app:IMobileWebApp",
        "app:IWebApp",
        "baja:AbsTime",
        "baja:BitSet",
        "baja:BitString",
        "baja:Blob",
        "baja:Boolean",
        "baja:CategoryMask",
        "baja:ClassSpec",
        "baja:Complex",
        "baja:Component",
        "baja:ComponentEvent",
        "baja:ComponentEventMask",
        "baja:ComponentSpace",
        "baja:DataRecoveryComponentEvent",
        "baja:DataRecoveryComponentRecorder",
        "baja:DataRow",
        "baja:DataTable",
        "baja:Date",
        "baja:DaysOfWeekBits",
        "baja:Dimension",
        "baja:Double",
        "baja:DynamicEnum",
        "baja:EmptyTable",
        "baja:Enum",
        "baja:EnumRange",
        "baja:EnumSet",
        "baja:Exporter",
        "baja:Facets",
        "baja:FacetsMap",
        "baja:FileScheme",
        "baja:FileSystem",
        "baja:Float",
        "baja:Folder",
        "baja:Format",
        "baja:FrozenEnum",
        "baja:Gateway",
        "baja:GenericTable",
        "baja:HandleScheme",
        "baja:Host",
        "baja:IAgent",
        "baja:IBoolean",
        "baja:ICategorizable",
        "baja:IComparable",
        "baja:Icon",
        "baja:ICredentials",
        "baja:IDataRecoveryService",
        "baja:IDataRecoverySource",
        "baja:IDataRecoverySourceService",
        "baja:IDataTable",
        "baja:IDataValue",
        "baja:IDate",
        "baja:IEncodable",
        "baja:IEnum",
        "baja:IFormatPropertyHandler",
        "baja:IGatewaySpace",
        "baja:IJobService",
        "baja:ILicensed",
        "baja:IMixIn",
        "baja:INavNode",
        "baja:Integer",
        "baja:Interface",
        "baja:INumeric",
        "baja:IpHost",
        "baja:IPlatform",
        "baja:IPropertyContainer",
        "baja:IPropertySpace",
        "baja:IProtected",
        "baja:IpScheme",
        "baja:IService",
        "baja:ISession",
        "baja:ISpaceNode",
        "baja:IStatus",
        "baja:IStatusValue",
        "baja:ITable",
        "baja:ITime",
        "baja:IUserCredentials",
        "baja:LocalHost",
        "baja:LocalScheme",
        "baja:Long",
        "baja:Marker",
        "baja:ModuleNavNode",
        "baja:ModuleScheme",
        "baja:ModuleTypesContainer",
        "baja:NameList",
        "baja:NameMap",
        "baja:NavContainer",
        "baja:NavFileNode",
        "baja:NavFileSpace",
        "baja:NavRoot",
        "baja:Notification",
        "baja:NullPlatform",
        "baja:Number",
        "baja:Object",
        "baja:Ord",
        "baja:OrdList",
        "baja:OrdScheme",
        "baja:OrdToCategoryMap",
        "baja:Password",
        "baja:PasswordHistory",
        "baja:Permissions",
        "baja:PermissionsMap",
        "baja:ProxyComponentSpace",
        "baja:QueryResult",
        "baja:RelTime",
        "baja:RootScheme",
        "baja:ServiceContainer",
        "baja:ServiceEvent",
        "baja:ServiceScheme",
        "baja:Session",
        "baja:Simple",
        "baja:Singleton",
        "baja:SlotScheme",
        "baja:Space",
        "baja:SpaceScheme",
        "baja:StationScheme",
        "baja:StationSessionScheme",
        "baja:Status",
        "baja:String",
        "baja:Struct",
        "baja:TempUnrestrictedFolder",
        "baja:Time",
        "baja:TimeZone",
        "baja:ToDataTable",
        "baja:Topic",
        "baja:TypeNavNode",
        "baja:TypeSpec",
        "baja:Unit",
        "baja:Uuid",
        "baja:Value",
        "baja:Vector",
        "baja:ViewScheme",
        "baja:VirtualComponent",
        "baja:VirtualComponentSpace",
        "baja:VirtualGateway",
        "baja:VirtualScheme",
        "baja:Worker",
        "baja:WsAnnotation",
        "box:BoxChannel",
        "box:BoxFile",
        "box:BoxQueryResult",
        "box:BoxTable",
        "box:IServerSideCallHandler",
        "box:OrdChannel",
        "box:RegistryChannel",
        "box:ServerSessionChannel",
        "box:SysChannel",
        "driver:DriverContainer",
        "file:BogScheme",
        "fox:FoxScheme",
        "fox:FoxsScheme",
        "hierarchy:HierarchyScheme",
        "history:HistoryScheme",
        "history:LocalHistoryDatabase",
        "net:HttpScheme",
        "net:HttpsScheme",
        "niagaraDriver:NSpaceScheme",
        "web:IMobilePxView",
        "web:IMobileWebOperationalView",
        "web:IMobileWebView"
        )));
}
