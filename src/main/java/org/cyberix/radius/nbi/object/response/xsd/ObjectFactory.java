package org.cyberix.radius.nbi.object.response.xsd;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the org.cyberix.radius.nbi.object.response.xsd package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: org.cyberix.radius.nbi.object.response.xsd
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link NbiResponse }
     * 
     */
    public NbiResponse createNbiResponse() {
        // This class is marked @XmlRegistry. When a JAXB context is built from the package name,
        // the return type of each no-argument create method registers a class with that context.
        // Deleting a method here can drop its class from such a context, even though the class
        // file still exists.
        return new NbiResponse();
    }

    /**
     * Create an instance of {@link NbiParameterArray }
     * 
     */
    public NbiParameterArray createNbiParameterArray() {
        // Every call builds a new object through the no-argument constructor and sets nothing on
        // it. Instances are never cached or shared between calls, so filling one in cannot affect
        // any other returned object.
        return new NbiParameterArray();
    }

    /**
     * Create an instance of {@link NbiCodePortalListResponse }
     * 
     */
    public NbiCodePortalListResponse createNbiCodePortalListResponse() {
        return new NbiCodePortalListResponse();
    }

    /**
     * Create an instance of {@link NbiCodeEntryDescrResponse }
     * 
     */
    public NbiCodeEntryDescrResponse createNbiCodeEntryDescrResponse() {
        return new NbiCodeEntryDescrResponse();
    }

    /**
     * Create an instance of {@link NbiCodeMessageResponse }
     * 
     */
    public NbiCodeMessageResponse createNbiCodeMessageResponse() {
        return new NbiCodeMessageResponse();
    }

    /**
     * Create an instance of {@link NbiCodeClientInfo }
     * 
     */
    public NbiCodeClientInfo createNbiCodeClientInfo() {
        return new NbiCodeClientInfo();
    }

    /**
     * Create an instance of {@link NbiCodeClientStatistics }
     * 
     */
    public NbiCodeClientStatistics createNbiCodeClientStatistics() {
        return new NbiCodeClientStatistics();
    }

    /**
     * Create an instance of {@link NbiAttr }
     * 
     */
    public NbiAttr createNbiAttr() {
        return new NbiAttr();
    }

    /**
     * Create an instance of {@link NbiCodeRadiusUserItemSingleResponse }
     * 
     */
    public NbiCodeRadiusUserItemSingleResponse createNbiCodeRadiusUserItemSingleResponse() {
        // NbiCodeRadiusUserItemSingleResponse is a different type from
        // NbiCodeRadiusUserItemResponse, which has its own factory. Callers must use whichever
        // type their field declares.
        return new NbiCodeRadiusUserItemSingleResponse();
    }

    /**
     * Create an instance of {@link NbiNameDomainArray }
     * 
     */
    public NbiNameDomainArray createNbiNameDomainArray() {
        return new NbiNameDomainArray();
    }

    /**
     * Create an instance of {@link NbiCodeRadiusUserItemResponse }
     * 
     */
    public NbiCodeRadiusUserItemResponse createNbiCodeRadiusUserItemResponse() {
        return new NbiCodeRadiusUserItemResponse();
    }

    /**
     * Create an instance of {@link NbiCodeLightRadiusUserResponse }
     * 
     */
    public NbiCodeLightRadiusUserResponse createNbiCodeLightRadiusUserResponse() {
        return new NbiCodeLightRadiusUserResponse();
    }

    /**
     * Create an instance of {@link NbiTariffAttrListResponse }
     * 
     */
    public NbiTariffAttrListResponse createNbiTariffAttrListResponse() {
        return new NbiTariffAttrListResponse();
    }

    /**
     * Create an instance of {@link NbiCodeTariffResponse }
     * 
     */
    public NbiCodeTariffResponse createNbiCodeTariffResponse() {
        return new NbiCodeTariffResponse();
    }

    /**
     * Create an instance of {@link NbiCodeTariffHashReponse }
     * 
     */
    public NbiCodeTariffHashReponse createNbiCodeTariffHashReponse() {
        // The method name matches the class name spelling letter for letter. JAXB goes by the
        // return type, not the method name, but existing callers bind to this exact name.
        return new NbiCodeTariffHashReponse();
    }

    /**
     * Create an instance of {@link NbiCodeTariffIncludeBrasResponse }
     * 
     */
    public NbiCodeTariffIncludeBrasResponse createNbiCodeTariffIncludeBrasResponse() {
        return new NbiCodeTariffIncludeBrasResponse();
    }

    /**
     * Create an instance of {@link NbiCodeTariffWithPortalsResponse }
     * 
     */
    public NbiCodeTariffWithPortalsResponse createNbiCodeTariffWithPortalsResponse() {
        return new NbiCodeTariffWithPortalsResponse();
    }

    /**
     * Create an instance of {@link NbiCodeTariffExtendedResponse }
     * 
     */
    public NbiCodeTariffExtendedResponse createNbiCodeTariffExtendedResponse() {
        return new NbiCodeTariffExtendedResponse();
    }

    /**
     * Create an instance of {@link NbiCodeSingleTariffResponse }
     * 
     */
    public NbiCodeSingleTariffResponse createNbiCodeSingleTariffResponse() {
        return new NbiCodeSingleTariffResponse();
    }

    /**
     * Create an instance of {@link NbiCodeSingleTariffWithBrasResponse }
     * 
     */
    public NbiCodeSingleTariffWithBrasResponse createNbiCodeSingleTariffWithBrasResponse() {
        return new NbiCodeSingleTariffWithBrasResponse();
    }

    /**
     * Create an instance of {@link NbiCodeTariffWithBrasHashResponse }
     * 
     */
    public NbiCodeTariffWithBrasHashResponse createNbiCodeTariffWithBrasHashResponse() {
        return new NbiCodeTariffWithBrasHashResponse();
    }

    /**
     * Create an instance of {@link NbiCodeResponse }
     * 
     */
    public NbiCodeResponse createNbiCodeResponse() {
        // Each create method must take no parameters, because JAXB treats parameterless create
        // methods in an @XmlRegistry class as type registrations. Adding a parameter stops this
        // from counting as one.
        return new NbiCodeResponse();
    }

    /**
     * Create an instance of {@link NbiNameDomain }
     * 
     */
    public NbiNameDomain createNbiNameDomain() {
        return new NbiNameDomain();
    }

    /**
     * Create an instance of {@link NbiCodeAcctResponse }
     * 
     */
    public NbiCodeAcctResponse createNbiCodeAcctResponse() {
        return new NbiCodeAcctResponse();
    }

    /**
     * Create an instance of {@link NbiCodeAcctSummaryResponse }
     * 
     */
    public NbiCodeAcctSummaryResponse createNbiCodeAcctSummaryResponse() {
        return new NbiCodeAcctSummaryResponse();
    }

    /**
     * Create an instance of {@link NbiParameter }
     * 
     */
    public NbiParameter createNbiParameter() {
        return new NbiParameter();
    }

    /**
     * Create an instance of {@link NbiCodeNasResponse }
     * 
     */
    public NbiCodeNasResponse createNbiCodeNasResponse() {
        return new NbiCodeNasResponse();
    }

    /**
     * Create an instance of {@link NbiCodeNameResponse }
     * 
     */
    public NbiCodeNameResponse createNbiCodeNameResponse() {
        return new NbiCodeNameResponse();
    }

    /**
     * Create an instance of {@link NbiCodeSsidResponse }
     * 
     */
    public NbiCodeSsidResponse createNbiCodeSsidResponse() {
        return new NbiCodeSsidResponse();
    }

    /**
     * Create an instance of {@link NbiCodeNameDomainResponse }
     * 
     */
    public NbiCodeNameDomainResponse createNbiCodeNameDomainResponse() {
        return new NbiCodeNameDomainResponse();
    }

    /**
     * Create an instance of {@link NbiSsidArrayResponse }
     * 
     */
    public NbiSsidArrayResponse createNbiSsidArrayResponse() {
        return new NbiSsidArrayResponse();
    }

    /**
     * Create an instance of {@link NbiNameDomainTotalResponse }
     * 
     */
    public NbiNameDomainTotalResponse createNbiNameDomainTotalResponse() {
        return new NbiNameDomainTotalResponse();
    }

    /**
     * Create an instance of {@link NbiCodeAsyncTasksResponse }
     * 
     */
    public NbiCodeAsyncTasksResponse createNbiCodeAsyncTasksResponse() {
        return new NbiCodeAsyncTasksResponse();
    }

    /**
     * Create an instance of {@link NbiTaskIdListResponse }
     * 
     */
    public NbiTaskIdListResponse createNbiTaskIdListResponse() {
        return new NbiTaskIdListResponse();
    }

    /**
     * Create an instance of {@link NbiCodeProfileResponse }
     * 
     */
    public NbiCodeProfileResponse createNbiCodeProfileResponse() {
        return new NbiCodeProfileResponse();
    }

    /**
     * Create an instance of {@link NbiCodeProfileLinkResponse }
     * 
     */
    public NbiCodeProfileLinkResponse createNbiCodeProfileLinkResponse() {
        return new NbiCodeProfileLinkResponse();
    }

    /**
     * Create an instance of {@link NbiCodeParameterListResponse }
     * 
     */
    public NbiCodeParameterListResponse createNbiCodeParameterListResponse() {
        return new NbiCodeParameterListResponse();
    }

    /**
     * Create an instance of {@link NbiCodeRadiusUserGItemResponse }
     * 
     */
    public NbiCodeRadiusUserGItemResponse createNbiCodeRadiusUserGItemResponse() {
        return new NbiCodeRadiusUserGItemResponse();
    }

    /**
     * Create an instance of {@link NbiCodeNameDescrResponse }
     * 
     */
    public NbiCodeNameDescrResponse createNbiCodeNameDescrResponse() {
        return new NbiCodeNameDescrResponse();
    }

    /**
     * Create an instance of {@link NbiDomainUsage }
     * 
     */
    public NbiDomainUsage createNbiDomainUsage() {
        return new NbiDomainUsage();
    }

    /**
     * Create an instance of {@link NbiEntryDescr }
     * 
     */
    public NbiEntryDescr createNbiEntryDescr() {
        return new NbiEntryDescr();
    }

    /**
     * Create an instance of {@link PortalTariffDto }
     * 
     */
    public PortalTariffDto createPortalTariffDto() {
        // This type does not share the Nbi prefix, but it is registered here all the same. Moving
        // it out of this factory removes it from contexts built from this package name.
        return new PortalTariffDto();
    }

    /**
     * Create an instance of {@link NbiCodeAttrResponse }
     * 
     */
    public NbiCodeAttrResponse createNbiCodeAttrResponse() {
        return new NbiCodeAttrResponse();
    }

    /**
     * Create an instance of {@link NbiCodeRadiusTimeStatisticResponce }
     * 
     */
    public NbiCodeRadiusTimeStatisticResponce createNbiCodeRadiusTimeStatisticResponce() {
        // The method name copies the class name spelling. Renaming only the method leaves JAXB
        // registration unchanged but breaks every caller of the old name.
        return new NbiCodeRadiusTimeStatisticResponce();
    }

    /**
     * Create an instance of {@link NbiCodeApDomainStatisticsResponse }
     * 
     */
    public NbiCodeApDomainStatisticsResponse createNbiCodeApDomainStatisticsResponse() {
        return new NbiCodeApDomainStatisticsResponse();
    }

    /**
     * Create an instance of {@link NbiCodeNasStatisticsResponse }
     * 
     */
    public NbiCodeNasStatisticsResponse createNbiCodeNasStatisticsResponse() {
        return new NbiCodeNasStatisticsResponse();
    }

    /**
     * Create an instance of {@link NbiPCRFScriptArrayResponse }
     * 
     */
    public NbiPCRFScriptArrayResponse createNbiPCRFScriptArrayResponse() {
        return new NbiPCRFScriptArrayResponse();
    }

    /**
     * Create an instance of {@link NbiPCRFScriptArrayHashResponse }
     * 
     */
    public NbiPCRFScriptArrayHashResponse createNbiPCRFScriptArrayHashResponse() {
        return new NbiPCRFScriptArrayHashResponse();
    }

    /**
     * Create an instance of {@link NbiCodeBigIntegerResponse }
     * 
     */
    public NbiCodeBigIntegerResponse createNbiCodeBigIntegerResponse() {
        // Whatever this response holds, the factory sets no value on it. Any field stays at the
        // state its constructor leaves until the caller assigns one.
        return new NbiCodeBigIntegerResponse();
    }

    /**
     * Create an instance of {@link NbiApSummary }
     * 
     */
    public NbiApSummary createNbiApSummary() {
        return new NbiApSummary();
    }

    /**
     * Create an instance of {@link NbiGuestStatistics }
     * 
     */
    public NbiGuestStatistics createNbiGuestStatistics() {
        return new NbiGuestStatistics();
    }

    /**
     * Create an instance of {@link NbiCodeRadiusUserWithMacsResponse }
     * 
     */
    public NbiCodeRadiusUserWithMacsResponse createNbiCodeRadiusUserWithMacsResponse() {
        return new NbiCodeRadiusUserWithMacsResponse();
    }

    /**
     * Create an instance of {@link NbiCodeRadiusUserMacExpiresInfo }
     * 
     */
    public NbiCodeRadiusUserMacExpiresInfo createNbiCodeRadiusUserMacExpiresInfo() {
        // This returns NbiCodeRadiusUserMacExpiresInfo. The similarly named
        // createNbiRadiusUserMacExpiresInfo returns a different type. Choose by the declared type
        // of the field or list being filled, because one type cannot be assigned where the other
        // is expected.
        return new NbiCodeRadiusUserMacExpiresInfo();
    }

    /**
     * Create an instance of {@link NbiDomainFlatResponse }
     * 
     */
    public NbiDomainFlatResponse createNbiDomainFlatResponse() {
        return new NbiDomainFlatResponse();
    }

    /**
     * Create an instance of {@link NbiInitializationApListResponse }
     * 
     */
    public NbiInitializationApListResponse createNbiInitializationApListResponse() {
        return new NbiInitializationApListResponse();
    }

    /**
     * Create an instance of {@link NbiCodeServerInfoResponse }
     * 
     */
    public NbiCodeServerInfoResponse createNbiCodeServerInfoResponse() {
        return new NbiCodeServerInfoResponse();
    }

    /**
     * Create an instance of {@link NbiDisconnectSessionResponse }
     * 
     */
    public NbiDisconnectSessionResponse createNbiDisconnectSessionResponse() {
        return new NbiDisconnectSessionResponse();
    }

    /**
     * Create an instance of {@link NbiRadiusUserItemResponse }
     * 
     */
    public NbiRadiusUserItemResponse createNbiRadiusUserItemResponse() {
        return new NbiRadiusUserItemResponse();
    }

    /**
     * Create an instance of {@link AsyncProcessResponse }
     * 
     */
    public AsyncProcessResponse createAsyncProcessResponse() {
        // Like PortalTariffDto, this type lacks the Nbi prefix, yet this factory still registers
        // it. Keep the method for as long as the type must bind through this package.
        return new AsyncProcessResponse();
    }

    /**
     * Create an instance of {@link NbiIntegerArrayResponse }
     * 
     */
    public NbiIntegerArrayResponse createNbiIntegerArrayResponse() {
        return new NbiIntegerArrayResponse();
    }

    /**
     * Create an instance of {@link NbiNameArray }
     * 
     */
    public NbiNameArray createNbiNameArray() {
        // Each array wrapper here is a class of its own. An empty wrapper is what this returns,
        // and the caller fills it in.
        return new NbiNameArray();
    }

    /**
     * Create an instance of {@link NbiEntryDescrArray }
     * 
     */
    public NbiEntryDescrArray createNbiEntryDescrArray() {
        return new NbiEntryDescrArray();
    }

    /**
     * Create an instance of {@link NbiMessage }
     * 
     */
    public NbiMessage createNbiMessage() {
        return new NbiMessage();
    }

    /**
     * Create an instance of {@link NbiClientInfo }
     * 
     */
    public NbiClientInfo createNbiClientInfo() {
        return new NbiClientInfo();
    }

    /**
     * Create an instance of {@link NbiClientStatistics }
     * 
     */
    public NbiClientStatistics createNbiClientStatistics() {
        return new NbiClientStatistics();
    }

    /**
     * Create an instance of {@link NbiRadiusUserItem }
     * 
     */
    public NbiRadiusUserItem createNbiRadiusUserItem() {
        return new NbiRadiusUserItem();
    }

    /**
     * Create an instance of {@link NbiRadiusUserItemSingle }
     * 
     */
    public NbiRadiusUserItemSingle createNbiRadiusUserItemSingle() {
        // NbiRadiusUserItemSingle and NbiRadiusUserItem are distinct types with separate
        // factories. Replacing one with the other changes the registered class, so it is not just
        // a rename.
        return new NbiRadiusUserItemSingle();
    }

    /**
     * Create an instance of {@link NbiAttrArray }
     * 
     */
    public NbiAttrArray createNbiAttrArray() {
        return new NbiAttrArray();
    }

    /**
     * Create an instance of {@link NbiRadiusUserItemArray }
     * 
     */
    public NbiRadiusUserItemArray createNbiRadiusUserItemArray() {
        return new NbiRadiusUserItemArray();
    }

    /**
     * Create an instance of {@link NbiLightRadiusUserArray }
     * 
     */
    public NbiLightRadiusUserArray createNbiLightRadiusUserArray() {
        return new NbiLightRadiusUserArray();
    }

    /**
     * Create an instance of {@link NbiTariffAttrArray }
     * 
     */
    public NbiTariffAttrArray createNbiTariffAttrArray() {
        return new NbiTariffAttrArray();
    }

    /**
     * Create an instance of {@link NbiTariffArray }
     * 
     */
    public NbiTariffArray createNbiTariffArray() {
        // NbiTariffArray and NbiTariff are each registered by their own method. Removing one
        // method does not remove the other's registration.
        return new NbiTariffArray();
    }

    /**
     * Create an instance of {@link NbiTariff }
     * 
     */
    public NbiTariff createNbiTariff() {
        return new NbiTariff();
    }

    /**
     * Create an instance of {@link NbiSingleTariff }
     * 
     */
    public NbiSingleTariff createNbiSingleTariff() {
        return new NbiSingleTariff();
    }

    /**
     * Create an instance of {@link NbiTariffIncludeBrasArray }
     * 
     */
    public NbiTariffIncludeBrasArray createNbiTariffIncludeBrasArray() {
        return new NbiTariffIncludeBrasArray();
    }

    /**
     * Create an instance of {@link NbiSingleTariffWithBrasAttrs }
     * 
     */
    public NbiSingleTariffWithBrasAttrs createNbiSingleTariffWithBrasAttrs() {
        return new NbiSingleTariffWithBrasAttrs();
    }

    /**
     * Create an instance of {@link NbiTariffArrayWithPortals }
     * 
     */
    public NbiTariffArrayWithPortals createNbiTariffArrayWithPortals() {
        return new NbiTariffArrayWithPortals();
    }

    /**
     * Create an instance of {@link NbiSingleTariffWithPortals }
     * 
     */
    public NbiSingleTariffWithPortals createNbiSingleTariffWithPortals() {
        return new NbiSingleTariffWithPortals();
    }

    /**
     * Create an instance of {@link NbiTariffArrayExtended }
     * 
     */
    public NbiTariffArrayExtended createNbiTariffArrayExtended() {
        // The extended, with-portals and include-BRAS tariff types are all separate classes. Each
        // keeps its own factory here, so adding another variant needs a new create method.
        return new NbiTariffArrayExtended();
    }

    /**
     * Create an instance of {@link NbiSingleTariffExtended }
     * 
     */
    public NbiSingleTariffExtended createNbiSingleTariffExtended() {
        return new NbiSingleTariffExtended();
    }

    /**
     * Create an instance of {@link NbiAcctArray }
     * 
     */
    public NbiAcctArray createNbiAcctArray() {
        // NbiAcctArray and NbiAcct each have their own factory. The object returned here starts
        // with nothing set beyond what its constructor does.
        return new NbiAcctArray();
    }

    /**
     * Create an instance of {@link NbiAcct }
     * 
     */
    public NbiAcct createNbiAcct() {
        return new NbiAcct();
    }

    /**
     * Create an instance of {@link NbiAcctArraySummary }
     * 
     */
    public NbiAcctArraySummary createNbiAcctArraySummary() {
        // NbiAcctArraySummary is a distinct class from NbiAcctArray. The summary factory and the
        // plain one cannot stand in for each other.
        return new NbiAcctArraySummary();
    }

    /**
     * Create an instance of {@link NbiNasArray }
     * 
     */
    public NbiNasArray createNbiNasArray() {
        return new NbiNasArray();
    }

    /**
     * Create an instance of {@link NbiNas }
     * 
     */
    public NbiNas createNbiNas() {
        return new NbiNas();
    }

    /**
     * Create an instance of {@link NbiSsid }
     * 
     */
    public NbiSsid createNbiSsid() {
        return new NbiSsid();
    }

    /**
     * Create an instance of {@link NbiSsidArray }
     * 
     */
    public NbiSsidArray createNbiSsidArray() {
        return new NbiSsidArray();
    }

    /**
     * Create an instance of {@link NbiProfileArray }
     * 
     */
    public NbiProfileArray createNbiProfileArray() {
        return new NbiProfileArray();
    }

    /**
     * Create an instance of {@link NbiProfile }
     * 
     */
    public NbiProfile createNbiProfile() {
        return new NbiProfile();
    }

    /**
     * Create an instance of {@link NbiProfileLinkArray }
     * 
     */
    public NbiProfileLinkArray createNbiProfileLinkArray() {
        return new NbiProfileLinkArray();
    }

    /**
     * Create an instance of {@link NbiProfileLink }
     * 
     */
    public NbiProfileLink createNbiProfileLink() {
        return new NbiProfileLink();
    }

    /**
     * Create an instance of {@link NbiRadiusUserGItemArray }
     * 
     */
    public NbiRadiusUserGItemArray createNbiRadiusUserGItemArray() {
        return new NbiRadiusUserGItemArray();
    }

    /**
     * Create an instance of {@link NbiRadiusUserGItem }
     * 
     */
    public NbiRadiusUserGItem createNbiRadiusUserGItem() {
        return new NbiRadiusUserGItem();
    }

    /**
     * Create an instance of {@link NbiDomainArray }
     * 
     */
    public NbiDomainArray createNbiDomainArray() {
        return new NbiDomainArray();
    }

    /**
     * Create an instance of {@link NbiDomain }
     * 
     */
    public NbiDomain createNbiDomain() {
        return new NbiDomain();
    }

    /**
     * Create an instance of {@link NbiRadiusStatisticArray }
     * 
     */
    public NbiRadiusStatisticArray createNbiRadiusStatisticArray() {
        return new NbiRadiusStatisticArray();
    }

    /**
     * Create an instance of {@link NbiRadiusStatisticItemArray }
     * 
     */
    public NbiRadiusStatisticItemArray createNbiRadiusStatisticItemArray() {
        return new NbiRadiusStatisticItemArray();
    }

    /**
     * Create an instance of {@link NbiRadiusItemGraphArray }
     * 
     */
    public NbiRadiusItemGraphArray createNbiRadiusItemGraphArray() {
        return new NbiRadiusItemGraphArray();
    }

    /**
     * Create an instance of {@link NbiRadiusItemGraphSingle }
     * 
     */
    public NbiRadiusItemGraphSingle createNbiRadiusItemGraphSingle() {
        return new NbiRadiusItemGraphSingle();
    }

    /**
     * Create an instance of {@link NbiApDomainStatisticsArray }
     * 
     */
    public NbiApDomainStatisticsArray createNbiApDomainStatisticsArray() {
        return new NbiApDomainStatisticsArray();
    }

    /**
     * Create an instance of {@link NbiApDomainStatistics }
     * 
     */
    public NbiApDomainStatistics createNbiApDomainStatistics() {
        return new NbiApDomainStatistics();
    }

    /**
     * Create an instance of {@link NbiNasStatisticsArray }
     * 
     */
    public NbiNasStatisticsArray createNbiNasStatisticsArray() {
        return new NbiNasStatisticsArray();
    }

    /**
     * Create an instance of {@link NbiNasStatistics }
     * 
     */
    public NbiNasStatistics createNbiNasStatistics() {
        return new NbiNasStatistics();
    }

    /**
     * Create an instance of {@link NbiPCRFScriptArray }
     * 
     */
    public NbiPCRFScriptArray createNbiPCRFScriptArray() {
        return new NbiPCRFScriptArray();
    }

    /**
     * Create an instance of {@link NbiPCRFScript }
     * 
     */
    public NbiPCRFScript createNbiPCRFScript() {
        return new NbiPCRFScript();
    }

    /**
     * Create an instance of {@link NbiRadiusUserWithMacs }
     * 
     */
    public NbiRadiusUserWithMacs createNbiRadiusUserWithMacs() {
        return new NbiRadiusUserWithMacs();
    }

    /**
     * Create an instance of {@link NbiMacExpiresInfo }
     * 
     */
    public NbiMacExpiresInfo createNbiMacExpiresInfo() {
        return new NbiMacExpiresInfo();
    }

    /**
     * Create an instance of {@link NbiRadiusUserMacExpiresInfoArray }
     * 
     */
    public NbiRadiusUserMacExpiresInfoArray createNbiRadiusUserMacExpiresInfoArray() {
        return new NbiRadiusUserMacExpiresInfoArray();
    }

    /**
     * Create an instance of {@link NbiRadiusUserMacExpiresInfo }
     * 
     */
    public NbiRadiusUserMacExpiresInfo createNbiRadiusUserMacExpiresInfo() {
        // This is a separate type from NbiCodeRadiusUserMacExpiresInfo, which
        // createNbiCodeRadiusUserMacExpiresInfo returns. Each factory registers its own class, and
        // they are not interchangeable.
        return new NbiRadiusUserMacExpiresInfo();
    }

    /**
     * Create an instance of {@link NbiDomainFlatArray }
     * 
     */
    public NbiDomainFlatArray createNbiDomainFlatArray() {
        return new NbiDomainFlatArray();
    }

    /**
     * Create an instance of {@link NbiDomainFlat }
     * 
     */
    public NbiDomainFlat createNbiDomainFlat() {
        return new NbiDomainFlat();
    }

    /**
     * Create an instance of {@link NbiInitializationApArray }
     * 
     */
    public NbiInitializationApArray createNbiInitializationApArray() {
        return new NbiInitializationApArray();
    }

    /**
     * Create an instance of {@link NbiInitializationAp }
     * 
     */
    public NbiInitializationAp createNbiInitializationAp() {
        return new NbiInitializationAp();
    }

    /**
     * Create an instance of {@link NbiServerInfo }
     * 
     */
    public NbiServerInfo createNbiServerInfo() {
        // This is the last registered type. A new response or item class only joins contexts built
        // from this package name once a matching create method is added to this factory.
        return new NbiServerInfo();
    }

}
