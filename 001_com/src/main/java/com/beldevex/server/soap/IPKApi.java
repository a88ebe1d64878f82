/*
 * Declares the operations published as a SOAP service. extraClasses adds types that these
 * signatures reach only through supertypes or Object values, such as the auth schemes, CLOBValue
 * and ClientId, to the service description.
 */
package com.beldevex.server.soap;

import com.beldevex.soap.SoapInclude;

@SoapInclude(extraClasses={CollectionViewRequest.DescField.class, PlainAuthScheme.class, SessionAuthScheme.class, GoogleTokenScheme.class, CLOBValue.class, VUnknown.class, ClientId.class})
public interface IPKApi {
    
    ModificationResponse doModification(ModificationRequest request);
    LongListResponse doCollectionView(CollectionViewRequest request);

    String login(String userName, String passwordMd5);
    long insert(String session,long parentId, String filetype, String[] names, Object[] vals);
    void update(String session,long id, String[] names, Object[] values);
    LongListResponse select(String session, SelectRequest request);
}
